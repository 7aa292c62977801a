/*
 * Builds an object type for an EDM entity or complex type. It adds one field for each structural
 * property, then one for each navigation property. Each field's type comes from a provider chosen
 * by the property's type kind, and collections are wrapped in an array provider. Nested structures
 * recurse through new instances with the depth raised by one. Once the depth limit is reached,
 * deeper structures become empty objects, which stops entities that reference each other from
 * recursing without end.
 */
package org.mule.extension.internal.datasense.provider;

import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;

public class StructuredTypeMetadataProvider extends AbstractMetadataProvider {
  /**
   * The root has depth 0, so the root and two nested levels are expanded. At depth 2, any further
   * nested structure becomes an empty object.
   */
  private static final int MAX_DEPTH_ALLOWED = 2;
  private int depth;
  private EdmStructuredType structuredType;

  /**
   * Public entry point: it starts at depth 0 with no parent element.
   */
  public StructuredTypeMetadataProvider(EdmStructuredType structuredType, MetadataContext metadataContext) {
    super(null, metadataContext);
    this.structuredType = structuredType;
    this.depth = 0;
  }

  private StructuredTypeMetadataProvider(EdmStructuredType structuredType, EdmElement parentElement, int depth, MetadataContext metadataContext) {
    super(parentElement, metadataContext);
    this.structuredType = structuredType;
    this.depth = depth;
  }

  @Override
  public MetadataType getMetadataType() throws MetadataResolvingException {
    final ObjectTypeBuilder objectTypeBuilder = typeBuilder.objectType();

    for (String propertyName : structuredType.getPropertyNames()) {
      EdmProperty structuralProperty = structuredType.getStructuralProperty(propertyName);
      // A field is required exactly when the property is not nullable, so nullable properties
      // become optional fields.
      addPropertyMetadataToBuilder(objectTypeBuilder, structuralProperty, structuralProperty.isNullable());
    }

    for (String navPropertyName : structuredType.getNavigationPropertyNames()) {
      EdmNavigationProperty navigationProperty = structuredType.getNavigationProperty(navPropertyName);
      addPropertyMetadataToBuilder(objectTypeBuilder, navigationProperty, navigationProperty.isNullable());
    }

    return objectTypeBuilder.build();
  }

  private void addPropertyMetadataToBuilder(ObjectTypeBuilder objectTypeBuilder, EdmElement entityElement, boolean isNullable) throws MetadataResolvingException {
    // The element itself is passed as the parent, so primitive providers can read its default
    // value and max length.
    MetadataProvider metadataProvider = getMetadataProvider(entityElement.getType(), entityElement, metadataContext);

    // The provider is chosen from the element's type, so a collection property gets an array whose
    // items have that type.
    if (entityElement.isCollection()) {
      metadataProvider = new CollectionTypeMetadataProvider(metadataProvider, metadataContext);
    }

    // The field is keyed by the EDM name. Its type is resolved right here, so nested providers run
    // recursively inside this call.
    objectTypeBuilder
        .addField()
        .key(entityElement.getName())
        .required(!isNullable)
        .value(metadataProvider.getMetadataType())
        .build();
  }

  protected MetadataProvider getMetadataProvider(EdmType type, EdmElement parentElement, MetadataContext metadataContext) {
    // ENTITY, COMPLEX and NAVIGATION kinds are all cast to EdmStructuredType, and the child is
    // created with depth + 1.
    switch (type.getKind()) {
      case ENTITY:
      case COMPLEX:
      case NAVIGATION:
        // Past the maximum nesting depth, nested structures become empty objects
        return depth == MAX_DEPTH_ALLOWED ? new LeafObjectTypeMetadataProvider(parentElement, metadataContext) : new StructuredTypeMetadataProvider((EdmStructuredType) type, parentElement, depth + 1, metadataContext);
      case ENUM:
        return new EnumTypeMetadataProvider((EdmEnumType) type, parentElement, metadataContext);
      case PRIMITIVE:
        return new PrimitiveTypeMetadataProvider((EdmPrimitiveType) type, parentElement, metadataContext);
      // Any other type kind fails with an unchecked IllegalStateException instead of a
      // MetadataResolvingException.
      default:
        throw new IllegalStateException("Unexpected value: " + type.getKind());
    }
  }

  /**
   * A leaf provider ignores its element and returns an object type with no fields, which ends
   * recursion at the depth limit.
   */
  private static class LeafObjectTypeMetadataProvider extends AbstractMetadataProvider {
    protected LeafObjectTypeMetadataProvider(EdmElement parentElement, MetadataContext metadataContext) {
      super(parentElement, metadataContext);
    }

    @Override
    public MetadataType getMetadataType() throws MetadataResolvingException {
      return typeBuilder.objectType().build();
    }
  }
}
