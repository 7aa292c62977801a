/*
 * Serves a two-entity model whose CSDL has entity types and entity sets but no navigation
 * properties; the Dynamics 365 Web API $metadata declares a navigation property for each
 * relationship.
 */
package dynamics.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlAction;
import org.apache.olingo.commons.api.edm.provider.CsdlActionImport;
import org.apache.olingo.commons.api.edm.provider.CsdlComplexType;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlParameter;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlReturnType;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.server.api.OData;

/**
 * The stand-in's entity model: accounts and contacts, their attribute definitions (as EntityDefinitions serves them),
 * the contact's lookup to its account, and the actions Greet (unbound) and Rename (bound to an account). The same
 * model, as CSDL, is the $metadata document; it also declares, for DataSense only (they can't be called), the actions
 * Plan (a parameter of the complex type Leg, which refers to Stop and back; no return type), Names (returning
 * Collection(Edm.String)) and Related (returning Collection(mscrm.account)).
 */
final class Model {

  static final String NAMESPACE = "Microsoft.Dynamics.CRM";
  static final String ALIAS = "mscrm";

  /** An entity: logical name, entity set, key, properties with their attribute types, and lookups by navigation. */
  static final class Entity {

    final String logicalName;
    final String set;
    final String key;
    final List<String> properties = new ArrayList<>();
    final List<Map<String, Object>> attributes = new ArrayList<>();
    final Map<String, String> navigations = new LinkedHashMap<>();
    final Map<String, String> types = new LinkedHashMap<>();

    Entity(String logicalName, String set) {
      this.logicalName = logicalName;
      this.set = set;
      this.key = logicalName + "id";
      attribute(key, "Uniqueidentifier", false, false);
      attribute("createdon", "DateTime", false, false);
      attribute("modifiedon", "DateTime", false, false);
    }

    Entity attribute(String name, String type, boolean create, boolean update) {
      properties.add(name);
      types.put(name, type);
      Map<String, Object> attribute = new LinkedHashMap<>();
      attribute.put("LogicalName", name);
      attribute.put("AttributeType", type);
      attribute.put("AttributeOf", null);
      attribute.put("IsValidForCreate", create);
      attribute.put("IsValidForUpdate", update);
      attribute.put("IsValidForRead", true);
      attributes.add(attribute);
      return this;
    }

    Entity lookup(String navigation, String name, String target) {
      // This contact lookup is a plain Lookup with account as its only target; in Dynamics 365,
      // parentcustomerid is a Customer attribute that targets both account and contact.
      attribute(name, "Lookup", true, true);
      attributes.get(attributes.size() - 1).put("Targets", List.of(target));
      navigations.put(navigation, "_" + name + "_value");
      properties.add("_" + name + "_value");
      return this;
    }

    Map<String, Object> definition() {
      Map<String, Object> definition = new LinkedHashMap<>();
      // The MetadataId is a name-based UUID built from the logical name, so it is the same on
      // every run; Dynamics 365 MetadataIds are not derived from the name.
      definition.put("MetadataId", UUID.nameUUIDFromBytes(logicalName.getBytes()).toString());
      definition.put("LogicalName", logicalName);
      definition.put("EntitySetName", set);
      definition.put("ChangeTrackingEnabled", true); // the change log (delta links) holds every entity's changes
      return definition;
    }
  }

  final Map<String, Entity> entities = new LinkedHashMap<>();

  Model() {
    entities.put("account", new Entity("account", "accounts").attribute("name", "String", true, true)
        .attribute("telephone1", "String", true, true).attribute("revenue", "Money", true, true)
        .attribute("numberofemployees", "Integer", true, true));
    entities.put("contact", new Entity("contact", "contacts").attribute("firstname", "String", true, true)
        .attribute("lastname", "String", true, true).attribute("emailaddress1", "String", true, true)
        .lookup("parentcustomerid_account", "parentcustomerid", "account"));
  }

  Entity bySet(String set) {
    return entities.values().stream().filter(entity -> entity.set.equals(set)).findFirst().orElse(null);
  }

  /** The CSDL of the model, written by Olingo's metadata serializer. */
  byte[] metadata(OData odata) throws IOException {
    try {
      return odata.createSerializer(ContentType.APPLICATION_XML)
          .metadataDocument(odata.createServiceMetadata(new Provider(), Collections.emptyList())).getContent().readAllBytes();
    } catch (org.apache.olingo.server.api.serializer.SerializerException e) {
      throw new IOException(e);
    }
  }

  private static EdmPrimitiveTypeKind kind(String attributeType) {
    switch (attributeType) {
      case "Uniqueidentifier":
      case "Lookup":
        return EdmPrimitiveTypeKind.Guid;
      case "DateTime":
        return EdmPrimitiveTypeKind.DateTimeOffset;
      case "Money":
        return EdmPrimitiveTypeKind.Decimal;
      case "Integer":
        return EdmPrimitiveTypeKind.Int32;
      default:
        return EdmPrimitiveTypeKind.String;
    }
  }

  /** The model as an Olingo EDM provider. */
  private final class Provider extends CsdlAbstractEdmProvider {

    private final FullQualifiedName container = new FullQualifiedName(NAMESPACE, "System");

    @Override
    public List<CsdlSchema> getSchemas() {
      List<CsdlEntityType> types = new ArrayList<>();
      List<CsdlEntitySet> sets = new ArrayList<>();
      for (Entity entity : entities.values()) {
        List<CsdlProperty> properties = new ArrayList<>();
        for (String property : entity.properties) {
          String type = entity.types.getOrDefault(property, "Lookup");
          if (!type.equals("Lookup") || property.startsWith("_")) {
            properties.add(new CsdlProperty().setName(property).setType(kind(type).getFullQualifiedName()));
          }
        }
        types.add(new CsdlEntityType().setName(entity.logicalName).setProperties(properties)
            .setKey(List.of(new CsdlPropertyRef().setName(entity.key))));
        sets.add(new CsdlEntitySet().setName(entity.set).setType(new FullQualifiedName(NAMESPACE, entity.logicalName)));
      }
      FullQualifiedName string = EdmPrimitiveTypeKind.String.getFullQualifiedName();
      CsdlAction greet = new CsdlAction().setName("Greet")
          .setParameters(List.of(new CsdlParameter().setName("Name").setType(string).setNullable(false)))
          .setReturnType(new CsdlReturnType().setType(string));
      CsdlAction rename = new CsdlAction().setName("Rename").setBound(true)
          .setParameters(List.of(new CsdlParameter().setName("entity").setType(new FullQualifiedName(NAMESPACE, "account"))
              .setNullable(false), new CsdlParameter().setName("NewName").setType(string).setNullable(false)))
          .setReturnType(new CsdlReturnType().setType(new FullQualifiedName(NAMESPACE, "account")));
      FullQualifiedName leg = new FullQualifiedName(NAMESPACE, "Leg");
      FullQualifiedName stop = new FullQualifiedName(NAMESPACE, "Stop");
      List<CsdlComplexType> complexTypes = List.of(
          new CsdlComplexType().setName("Leg").setProperties(List.of(new CsdlProperty().setName("Next").setType(stop))),
          new CsdlComplexType().setName("Stop").setProperties(List.of(new CsdlProperty().setName("Back").setType(leg))));
      CsdlAction plan = new CsdlAction().setName("Plan").setParameters(List.of(new CsdlParameter().setName("Route").setType(leg)));
      CsdlAction names = new CsdlAction().setName("Names").setReturnType(new CsdlReturnType().setType(string).setCollection(true));
      CsdlAction related = new CsdlAction().setName("Related")
          .setReturnType(new CsdlReturnType().setType(new FullQualifiedName(NAMESPACE, "account")).setCollection(true));
      CsdlEntityContainer entityContainer = new CsdlEntityContainer().setName(container.getName()).setEntitySets(sets)
          .setActionImports(List.of(new CsdlActionImport().setName("Greet").setAction(new FullQualifiedName(NAMESPACE, "Greet"))));
      return List.of(new CsdlSchema().setNamespace(NAMESPACE).setAlias(ALIAS).setEntityTypes(types).setComplexTypes(complexTypes)
          .setActions(List.of(greet, rename, plan, names, related)).setEntityContainer(entityContainer));
    }

    @Override
    public CsdlEntityContainer getEntityContainer() {
      return getSchemas().get(0).getEntityContainer();
    }

    @Override
    public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName name) {
      return name == null || name.equals(container) ? new CsdlEntityContainerInfo().setContainerName(container) : null;
    }

    @Override
    public CsdlEntityType getEntityType(FullQualifiedName name) {
      return getSchemas().get(0).getEntityTypes().stream().filter(type -> type.getName().equals(name.getName())).findFirst()
          .orElse(null);
    }

    @Override
    public CsdlComplexType getComplexType(FullQualifiedName name) {
      return getSchemas().get(0).getComplexType(name.getName());
    }

    @Override
    public CsdlEntitySet getEntitySet(FullQualifiedName container, String name) {
      return getEntityContainer().getEntitySet(name);
    }

    @Override
    public List<CsdlAction> getActions(FullQualifiedName name) {
      List<CsdlAction> actions = new ArrayList<>();
      getSchemas().get(0).getActions().stream().filter(action -> action.getName().equals(name.getName())).forEach(actions::add);
      return actions;
    }

    @Override
    public CsdlActionImport getActionImport(FullQualifiedName container, String name) {
      return getEntityContainer().getActionImport(name);
    }
  }
}
