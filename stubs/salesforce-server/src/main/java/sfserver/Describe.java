package sfserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sforce.soap.partner.ChildRelationship;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.PicklistEntry;

/** Stand-in for the describe calls: the organization's types and their fields, from its schema. */
public final class Describe {

  private Describe() {}

  public static DescribeGlobalResult global(Org org) {
    List<DescribeGlobalSObjectResult> sobjects = new ArrayList<>();
    for (Schema.TypeDef type : org.schema.all()) {
      DescribeGlobalSObjectResult sobject = new DescribeGlobalSObjectResult();
      sobject.setName(type.name);
      // Labels here are derived from the API name, and plurals just add "s", unlike Salesforce,
      // where each object carries its own label and plural label.
      sobject.setLabel(label(type.name));
      sobject.setLabelPlural(label(type.name) + "s");
      sobject.setKeyPrefix(type.keyPrefix);
      sobject.setCustom(type.name.endsWith("__c") || type.event);
      // Every type is createable in this stub, while Salesforce also has types that cannot be
      // created.
      sobject.setCreateable(true);
      sobject.setUpdateable(!type.event);
      sobject.setDeletable(!type.event);
      sobject.setQueryable(!type.event);
      sobject.setRetrieveable(!type.event);
      sobject.setSearchable(!type.event);
      sobject.setReplicateable(!type.event);
      sobject.setMergeable(List.of("Account", "Contact", "Lead").contains(type.name));
      sobject.setLayoutable(!type.event);
      sobjects.add(sobject);
    }
    DescribeGlobalResult result = new DescribeGlobalResult();
    result.setEncoding("UTF-8");
    result.setMaxBatchSize(200);
    result.setSobjects(sobjects.toArray(new DescribeGlobalSObjectResult[0]));
    return result;
  }

  public static DescribeSObjectResult sObject(Org org, String typeName) {
    Schema.TypeDef type = org.schema.get(typeName);
    if (type == null) {
      throw Fault.invalidType(typeName);
    }
    DescribeSObjectResult result = new DescribeSObjectResult();
    result.setName(type.name);
    result.setLabel(label(type.name));
    result.setLabelPlural(label(type.name) + "s");
    result.setKeyPrefix(type.keyPrefix);
    result.setCustom(type.name.endsWith("__c") || type.event);
    result.setCreateable(true);
    result.setUpdateable(!type.event);
    result.setDeletable(!type.event);
    result.setQueryable(!type.event);
    result.setRetrieveable(!type.event);
    result.setSearchable(!type.event);
    result.setReplicateable(!type.event);
    result.setMergeable(List.of("Account", "Contact", "Lead").contains(type.name));
    List<Field> fields = new ArrayList<>();
    for (Schema.FieldDef definition : type.fields.values()) {
      Field field = new Field();
      field.setName(definition.name);
      field.setLabel(label(definition.name));
      field.setType(FieldType.valueOf(FieldType.valuesToEnums.get(definition.type)));
      // All text fields report length 255 and all other fields 0 here, whereas Salesforce gives
      // each field its own length.
      field.setLength(PartnerEndpoint.text(definition) ? 255 : 0);
      field.setNillable(!definition.required && !definition.name.equals("Id"));
      field.setCreateable(!definition.system);
      field.setUpdateable(!definition.system);
      // Every field is filterable, sortable and groupable in this stub; in Salesforce these flags
      // vary by field type.
      field.setFilterable(true);
      field.setSortable(true);
      field.setGroupable(true);
      field.setExternalId(definition.externalId);
      field.setIdLookup(definition.externalId || definition.name.equals("Id"));
      field.setCustom(definition.name.endsWith("__c"));
      field.setDefaultedOnCreate(definition.system);
      if (definition.referenceTo != null) {
        field.setReferenceTo(new String[] {definition.referenceTo});
        field.setRelationshipName(definition.relationshipName);
      } else {
        field.setReferenceTo(new String[0]);
      }
      List<PicklistEntry> entries = new ArrayList<>();
      for (String value : definition.picklist) {
        PicklistEntry entry = new PicklistEntry();
        entry.setValue(value);
        entry.setLabel(value);
        entry.setActive(true);
        entries.add(entry);
      }
      field.setPicklistValues(entries.toArray(new PicklistEntry[0]));
      fields.add(field);
    }
    result.setFields(fields.toArray(new Field[0]));
    List<ChildRelationship> children = new ArrayList<>();
    for (Map.Entry<String, String[]> child : type.children.entrySet()) {
      ChildRelationship relationship = new ChildRelationship();
      relationship.setRelationshipName(child.getKey());
      relationship.setChildSObject(child.getValue()[0]);
      relationship.setField(child.getValue()[1]);
      children.add(relationship);
    }
    result.setChildRelationships(children.toArray(new ChildRelationship[0]));
    return result;
  }

  private static String label(String name) {
    return name.replaceAll("__[ce]$", "").replaceAll("Id$", " ID").replaceAll("([a-z])([A-Z])", "$1 $2").replace('_', ' ').trim();
  }
}
