/*
 * Reads the edmx document once, in the constructor, and turns each Schema under DataServices into
 * a CsdlSchema kept in the schemas list. Olingo then calls the overridden lookups, which search
 * only that list and never return to the XML. Schema aliases are collected in a first pass into
 * the aliases map, so that fqn, used while every schema is built, can resolve a type reference
 * written with the alias of any schema, including one declared later in the document. Every
 * construction failure, from a missing stream to malformed XML or a bad number, ends as a
 * ModuleException with INTERNAL_SERVER_ERROR.
 */
package org.mule.extension.internal.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlComplexType;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlEnumMember;
import org.apache.olingo.commons.api.edm.provider.CsdlEnumType;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationPropertyBinding;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.ex.ODataException;
import org.mule.extension.internal.exception.error.ODataError;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Olingo's EDM provider over the API definition: a CSDL XML document (edmx:Edmx with its Schemas), read once at
 * creation into CSDL objects that the lookups below answer from.
 */
public class CsdlEdmProvider extends CsdlAbstractEdmProvider {

  /**
   * Schemas in document order. Lookups that take the first match, such as getEntityContainer,
   * depend on this order.
   */
  private final List<CsdlSchema> schemas = new ArrayList<>();
  /**
   * Maps each Schema's Alias attribute to its Namespace. It is filled before any schema is built
   * and afterwards only read, by fqn.
   */
  private final Map<String, String> aliases = new HashMap<>();

  public CsdlEdmProvider(InputStream apiDefinition) {
    if (apiDefinition == null) {
      throw new ModuleException("API definition not found", ODataError.INTERNAL_SERVER_ERROR);
    }
    // try-with-resources closes the caller's stream whether parsing succeeds or fails.
    try (InputStream in = apiDefinition) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Without namespace awareness, DOM nodes have no local name, and children(), which matches
      // on getLocalName, would find nothing under the prefixed edmx elements.
      factory.setNamespaceAware(true);
      // Any document carrying a DOCTYPE declaration is rejected by the parser, which surfaces as
      // the "Invalid API definition" ModuleException below.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
      List<Element> schemaElements = descendants(root, "Schema");
      // This pass must finish for all schemas before the loop below runs, because a schema can
      // refer to a type through the alias of a schema that comes after it.
      schemaElements.forEach(schema -> aliases.put(schema.getAttribute("Alias"), schema.getAttribute("Namespace")));
      for (Element schema : schemaElements) {
        schemas.add(schema(schema));
      }
    } catch (ModuleException e) {
      // A ModuleException passes through unchanged instead of being wrapped by the generic handler
      // below.
      throw e;
    } catch (Exception e) {
      // Everything else is wrapped with its original message and cause: parser configuration
      // errors, SAX errors, and a NumberFormatException from a numeric attribute.
      throw new ModuleException("Invalid API definition: " + e.getMessage(), ODataError.INTERNAL_SERVER_ERROR, e);
    }
  }

  /**
   * Builds one CsdlSchema from a Schema element: entity types with their keys, properties and
   * navigations, then complex types, enum types and the entity container. Optional attributes are
   * set only when present, so Olingo's defaults apply otherwise.
   */
  private CsdlSchema schema(Element element) {
    String namespace = element.getAttribute("Namespace");
    CsdlSchema schema = new CsdlSchema().setNamespace(namespace);
    if (!element.getAttribute("Alias").isEmpty()) {
      schema.setAlias(element.getAttribute("Alias"));
    }
    List<CsdlEntityType> entityTypes = new ArrayList<>();
    for (Element type : children(element, "EntityType")) {
      List<CsdlPropertyRef> keys = new ArrayList<>();
      children(type, "Key").forEach(key -> children(key, "PropertyRef")
          .forEach(ref -> keys.add(new CsdlPropertyRef().setName(ref.getAttribute("Name")))));
      List<CsdlNavigationProperty> navigations = new ArrayList<>();
      for (Element navigation : children(type, "NavigationProperty")) {
        String navigationType = navigation.getAttribute("Type");
        // "Collection(" is 11 characters long, so for "Collection(NS.Order)" the substring below
        // yields "NS.Order", which fqn then resolves. The collection flag records the wrapper.
        boolean collection = navigationType.startsWith("Collection(");
        CsdlNavigationProperty property = new CsdlNavigationProperty().setName(navigation.getAttribute("Name"))
            .setType(fqn(collection ? navigationType.substring(11, navigationType.length() - 1) : navigationType))
            .setCollection(collection);
        if (!navigation.getAttribute("Partner").isEmpty()) {
          property.setPartner(navigation.getAttribute("Partner"));
        }
        // Boolean.parseBoolean reads only "true", in any case, as true. Any other non-empty value
        // sets false.
        if (!navigation.getAttribute("Nullable").isEmpty()) {
          property.setNullable(Boolean.parseBoolean(navigation.getAttribute("Nullable")));
        }
        navigations.add(property);
      }
      CsdlEntityType entityType = new CsdlEntityType().setName(type.getAttribute("Name")).setKey(keys)
          .setProperties(properties(type)).setNavigationProperties(navigations);
      if (!type.getAttribute("BaseType").isEmpty()) {
        entityType.setBaseType(fqn(type.getAttribute("BaseType")));
      }
      entityTypes.add(entityType);
    }
    schema.setEntityTypes(entityTypes);
    List<CsdlComplexType> complexTypes = new ArrayList<>();
    for (Element type : children(element, "ComplexType")) {
      complexTypes.add(new CsdlComplexType().setName(type.getAttribute("Name")).setProperties(properties(type)));
    }
    schema.setComplexTypes(complexTypes);
    List<CsdlEnumType> enumTypes = new ArrayList<>();
    for (Element type : children(element, "EnumType")) {
      List<CsdlEnumMember> members = new ArrayList<>();
      // A member without a Value takes the previous member's value plus one, starting at 0.
      // Members A, B Value="5" and C get 0, 5 and 6. A non-numeric Value makes parseInt throw and
      // fails construction.
      int next = 0;
      for (Element member : children(type, "Member")) {
        String value = member.getAttribute("Value").isEmpty() ? String.valueOf(next) : member.getAttribute("Value");
        next = Integer.parseInt(value) + 1;
        members.add(new CsdlEnumMember().setName(member.getAttribute("Name")).setValue(value));
      }
      CsdlEnumType enumType = new CsdlEnumType().setName(type.getAttribute("Name")).setMembers(members);
      if (!type.getAttribute("UnderlyingType").isEmpty()) {
        enumType.setUnderlyingType(type.getAttribute("UnderlyingType"));
      }
      enumTypes.add(enumType);
    }
    schema.setEnumTypes(enumTypes);
    // Each EntityContainer replaces the previous one on the schema, so when there are several only
    // the last is kept.
    for (Element container : children(element, "EntityContainer")) {
      List<CsdlEntitySet> entitySets = new ArrayList<>();
      for (Element set : children(container, "EntitySet")) {
        List<CsdlNavigationPropertyBinding> bindings = new ArrayList<>();
        children(set, "NavigationPropertyBinding").forEach(binding -> bindings.add(new CsdlNavigationPropertyBinding()
            .setPath(binding.getAttribute("Path")).setTarget(binding.getAttribute("Target"))));
        // The entity type goes through fqn, so an alias-qualified type gets the full namespace.
        entitySets.add(new CsdlEntitySet().setName(set.getAttribute("Name")).setType(fqn(set.getAttribute("EntityType")))
            .setNavigationPropertyBindings(bindings));
      }
      schema.setEntityContainer(new CsdlEntityContainer().setName(container.getAttribute("Name"))
          .setEntitySets(entitySets));
    }
    return schema;
  }

  /**
   * Reads the Property children of an entity or complex type. Facet attributes are parsed as
   * integers, and a non-numeric value throws and fails construction.
   */
  private List<CsdlProperty> properties(Element type) {
    List<CsdlProperty> properties = new ArrayList<>();
    for (Element element : children(type, "Property")) {
      String propertyType = element.getAttribute("Type");
      boolean collection = propertyType.startsWith("Collection(");
      if (collection) {
        propertyType = propertyType.substring(11, propertyType.length() - 1);
      }
      // Edm primitive types are kept as written. Any other type goes through fqn, so an alias
      // prefix becomes the namespace.
      CsdlProperty property = new CsdlProperty().setName(element.getAttribute("Name"))
          .setType(propertyType.startsWith("Edm.") ? propertyType : fqn(propertyType).getFullQualifiedNameAsString())
          .setCollection(collection);
      if (!element.getAttribute("Nullable").isEmpty()) {
        property.setNullable(Boolean.parseBoolean(element.getAttribute("Nullable")));
      }
      // "max" stands for unlimited length and leaves MaxLength unset, as an absent attribute does.
      if (!element.getAttribute("MaxLength").isEmpty() && !"max".equals(element.getAttribute("MaxLength"))) {
        property.setMaxLength(Integer.valueOf(element.getAttribute("MaxLength")));
      }
      if (!element.getAttribute("Precision").isEmpty()) {
        property.setPrecision(Integer.valueOf(element.getAttribute("Precision")));
      }
      if (!element.getAttribute("Scale").isEmpty()) {
        property.setScale(Integer.valueOf(element.getAttribute("Scale")));
      }
      if (!element.getAttribute("DefaultValue").isEmpty()) {
        property.setDefaultValue(element.getAttribute("DefaultValue"));
      }
      properties.add(property);
    }
    return properties;
  }

  /** A qualified name, with a schema alias replaced by its namespace. */
  private FullQualifiedName fqn(String name) {
    // Everything before the last dot is the namespace part. "Alias.Order" becomes the namespace of
    // that alias plus "Order", and "My.Name.Space.Order" splits at its last dot. A prefix that is
    // not a known alias is used as the namespace unchanged. Callers pass qualified names.
    int dot = name.lastIndexOf('.');
    String namespace = name.substring(0, dot);
    return new FullQualifiedName(aliases.getOrDefault(namespace, namespace), name.substring(dot + 1));
  }

  /**
   * Finds direct element children only, compared by local name so the namespace prefix does not
   * matter. Text, comments and deeper elements are skipped.
   */
  private static List<Element> children(Element parent, String localName) {
    List<Element> found = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && localName.equals(node.getLocalName())) {
        found.add((Element) node);
      }
    }
    return found;
  }

  /**
   * Looks exactly two levels down: first the DataServices children of the root, then their
   * children with the given local name. Schema elements anywhere else are not found.
   */
  private static List<Element> descendants(Element parent, String localName) {
    List<Element> found = new ArrayList<>();
    for (Element child : children(parent, "DataServices")) {
      found.addAll(children(child, localName));
    }
    return found;
  }

  /**
   * Compares against the namespace only, so a name must carry the schema's namespace, not its
   * alias, to be found. When nothing matches, the type lookups below return null.
   */
  private CsdlSchema schemaOf(FullQualifiedName name) {
    return schemas.stream().filter(schema -> schema.getNamespace().equals(name.getNamespace())).findFirst().orElse(null);
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  @Override
  public List<CsdlSchema> getSchemas() {
    return schemas;
  }

  @Override
  public CsdlEntityType getEntityType(FullQualifiedName name) {
    CsdlSchema schema = schemaOf(name);
    return schema == null ? null : schema.getEntityType(name.getName());
  }

  @Override
  public CsdlComplexType getComplexType(FullQualifiedName name) {
    CsdlSchema schema = schemaOf(name);
    return schema == null ? null : schema.getComplexType(name.getName());
  }

  @Override
  public CsdlEnumType getEnumType(FullQualifiedName name) {
    CsdlSchema schema = schemaOf(name);
    return schema == null ? null : schema.getEnumType(name.getName());
  }

  /**
   * Returns the first container in schema order, or null when no schema declares one.
   */
  @Override
  public CsdlEntityContainer getEntityContainer() {
    return schemas.stream().map(CsdlSchema::getEntityContainer).filter(container -> container != null).findFirst()
        .orElse(null);
  }

  /**
   * A null name picks the first schema that has a container. Otherwise both the namespace and the
   * container name must match, and null is returned when nothing matches.
   */
  @Override
  public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName name) throws ODataException {
    for (CsdlSchema schema : schemas) {
      CsdlEntityContainer container = schema.getEntityContainer();
      if (container != null && (name == null
          || name.equals(new FullQualifiedName(schema.getNamespace(), container.getName())))) {
        return new CsdlEntityContainerInfo()
            .setContainerName(new FullQualifiedName(schema.getNamespace(), container.getName()));
      }
    }
    return null;
  }

  /**
   * The container argument is not consulted: the set is looked up by name in the container that
   * getEntityContainer returns.
   */
  @Override
  public CsdlEntitySet getEntitySet(FullQualifiedName container, String name) {
    CsdlEntityContainer entityContainer = getEntityContainer();
    return entityContainer == null ? null : entityContainer.getEntitySet(name);
  }
}
