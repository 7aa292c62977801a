/*
 * Builds schema-driven views of LDAP object classes: the chain of superior class names, and
 * DataWeave object types whose fields are the must and may attributes of a class and its
 * superiors. Each step asks the held connection for class or attribute definitions. A walk ends at
 * a class named top, in any case, or, for the type walk, at a class with no superior. Each
 * attribute field gets either a fixed attribute-object shape or a string or any type taken from
 * the attribute's schema definition.
 */
package org.mule.extension.ldap.internal.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.model.LDAPEntryAttributeTypeDefinition;
import org.mule.extension.ldap.internal.model.datasense.LDAPEntryObjectClassDefinition;
import org.mule.extension.ldap.internal.model.datasense.SyntaxObjectIdentifier;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

/**
 * MetaData Builder Class
 */
public class MetaDataBuilder {

  /**
   * Compared case-insensitively, and reaching this class ends both hierarchy walks.
   */
  private static final String TOP_OBJECT_CLASS = "top";

  /**
   * Every schema lookup goes through getConnection(), so replacing the connection with
   * setConnection changes where later walks read definitions.
   */
  private LDAPConnection connection;


  public MetaDataBuilder(LDAPConnection connection) {
    this.connection = connection;
  }

  /**
   * Get entire Hierarchy a given object class
   */
  public List<String> getObjectClassHierarchyFor(String objectClass) {
    List<String> objectClasses = new ArrayList<>();
    LDAPEntryObjectClassDefinition objectClassDefinition = getConnection().getObjectClassDefinition(objectClass);
    // The starting class is listed under its definition's name, not the argument, and its
    // superiors follow only when it has one. For a class A whose superior is B, and B's superior
    // is top, the result is [A, B, top].
    objectClasses.add(objectClassDefinition.getName());
    if (objectClassDefinition.getSupName() != null)
      transverseObjectClassHierarchy(objectClassDefinition.getSupName(), objectClasses);
    return objectClasses;
  }

  /**
   * Given an object class, get all its parent object classes.
   */
  public void transverseObjectClassHierarchy(@NotNull String supObjectClass, @NotNull List<String> objectClasses) {
    // The class is added before the top check, so top itself ends the list.
    objectClasses.add(supObjectClass);
    if (TOP_OBJECT_CLASS.equalsIgnoreCase(supObjectClass))
      return;
    LDAPEntryObjectClassDefinition objectClassDefinition = getConnection().getObjectClassDefinition(supObjectClass);
    transverseObjectClassHierarchy(objectClassDefinition.getSupName(), objectClasses);
  }

  /**
   * Given an LDAP objectClass definition, transverse its parent hierarchy building
   * metadata for the DataWeave meta-data resolver.
   */
  public void transverseObjectClassHierarchy(@NotNull LDAPEntryObjectClassDefinition objectClass,
                                             ObjectTypeBuilder typeBuilder, boolean showAttributesAsObjects) {
    // Must attributes are added before may attributes, and a class's own fields come before those
    // of its superiors.
    addAttributesMetaData(objectClass.getMust(), typeBuilder, showAttributesAsObjects);
    addAttributesMetaData(objectClass.getMay(), typeBuilder, showAttributesAsObjects);
    // Unlike the name walk, this walk never looks up top, so top's attributes are not added; a
    // class with no superior also ends the walk.
    if (objectClass.getSupName() == null || TOP_OBJECT_CLASS.equalsIgnoreCase(objectClass.getSupName()))
      return;
    LDAPEntryObjectClassDefinition parentObjectClass =
      getConnection().getObjectClassDefinition(objectClass.getSupName());
    transverseObjectClassHierarchy(parentObjectClass, typeBuilder, showAttributesAsObjects);
  }

  /**
   * Given a list of attributes, add there metadata to the provided typeBuilder.
   */
  public void addAttributesMetaData(List<String> attributes, ObjectTypeBuilder typeBuilder,
                                    boolean showAttributesAsObjects) {
    // A class with no must or may list adds no fields.
    if (attributes == null)
      return;
    for (String attribute : attributes) {
      // In object mode each attribute gets the same structured type, and no attribute definition
      // is fetched.
      if (showAttributesAsObjects) {
        typeBuilder.addField().key(attribute).value(createAttributeObjectMetadataType(attribute));
        continue;
      }
      LDAPEntryAttributeTypeDefinition attributeDefinition = getConnection().getAttributeTypeDefinition(attribute);
      // Only single-valued attributes with a human-readable syntax become strings; multi-valued
      // attributes and the other single-valued ones are typed as any.
      if (attributeDefinition.isSingleValue()) {
        if (isStringDataType(attributeDefinition)) // use syntax to infer it.
          typeBuilder.addField().key(attribute).value().stringType();
        else
          typeBuilder.addField().key(attribute).value().anyType();
      } else {
        typeBuilder.addField().key(attribute).value().anyType();
      }
    }
  }

  /**
   * Create metadata type for the LDAPAttribute.class structure.
   *
   * @param name name of the attribute
   */
  public MetadataType createAttributeObjectMetadataType(String name) {
    // Mirrors the fields of an attribute object: its value, type definition, name, multi-valued
    // flag and list of values, with the attribute name as the type id.
    ObjectTypeBuilder objectBuilder = BaseTypeBuilder.create(MetadataFormat.JAVA).objectType();
    objectBuilder.id(name);
    objectBuilder.addField().key("value").value().anyType();
    objectBuilder.addField().key("typeDefinition").value(createAttributeTypeDefinitionMetadatatype());
    objectBuilder.addField().key("name").value().stringType();
    objectBuilder.addField().key("multiValued").value().booleanType();
    objectBuilder.addField().key("values").value().arrayType().of().anyType();
    return objectBuilder.build();
  }

  /**
   * Builds a new typedef object type on each call, so each attribute object type gets its own
   * instance.
   */
  public MetadataType createAttributeTypeDefinitionMetadatatype() {
    ObjectTypeBuilder objectBuilder = BaseTypeBuilder.create(MetadataFormat.JAVA).objectType();
    objectBuilder.id("typedef");
    objectBuilder.addField().key("noUserModification").value().booleanType();
    objectBuilder.addField().key("ordering").value().anyType();
    objectBuilder.addField().key("usage").value().anyType();
    objectBuilder.addField().key("obsolete").value().booleanType();
    objectBuilder.addField().key("singleValue").value().booleanType();
    objectBuilder.addField().key("description").value().stringType();
    objectBuilder.addField().key("substring").value().anyType();
    objectBuilder.addField().key("numericOid").value().stringType();
    objectBuilder.addField().key("name").value().stringType();
    objectBuilder.addField().key("syntax").value().stringType();
    objectBuilder.addField().key("collective").value().booleanType();
    objectBuilder.addField().key("supName").value().anyType();
    objectBuilder.addField().key("equality").value().stringType();
    return objectBuilder.build();
  }

  /**
   * Given an attribute definition, try to infer the attribute data type based
   * on its definition syntax OID.
   */
  private boolean isStringDataType(LDAPEntryAttributeTypeDefinition attribute) {
    // An attribute whose syntax check throws NoSuchElementException is treated as a string, so the
    // metadata build does not fail.
    try {
      return SyntaxObjectIdentifier.isHumanReadable(attribute.getSyntax());
    } catch (NoSuchElementException e) {
      return true;
    }
  }

  /**
   * Get LDAP connection associated.
   */
  @NotNull
  public LDAPConnection getConnection() {
    return connection;
  }

  /**
   * Set connection to be associated with this instance.
   */
  public void setConnection(@NotNull LDAPConnection connection) {
    this.connection = connection;
  }
}
