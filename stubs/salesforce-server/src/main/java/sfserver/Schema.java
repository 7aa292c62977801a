/*
 * Builds a fixed, hard-coded schema in memory instead of reading an organization's describe
 * metadata.
 */
package sfserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for an organization's sObject types: their key prefixes, fields and child relationships. */
public class Schema {

  /** One field of a type. */
  public static class FieldDef {
    public final String name;
    public final String type;
    public String referenceTo;
    public String relationshipName;
    public List<String> picklist = new ArrayList<>();
    public boolean required;
    public boolean externalId;
    public boolean system;

    FieldDef(String name, String type) {
      this.name = name;
      this.type = type;
    }
  }

  /** One sObject type. */
  public static class TypeDef {
    public final String name;
    public final String keyPrefix;
    public final Map<String, FieldDef> fields = new LinkedHashMap<>();
    /** Child relationship name -> {child type, field of the child that points here}. */
    public final Map<String, String[]> children = new LinkedHashMap<>();
    public final boolean event;

    TypeDef(String name, String keyPrefix, boolean event) {
      this.name = name;
      this.keyPrefix = keyPrefix;
      this.event = event;
    }

    public FieldDef field(String name) {
      for (FieldDef field : fields.values()) {
        if (field.name.equalsIgnoreCase(name)) {
          return field;
        }
      }
      return null;
    }

    /** The reference field whose relationship has this name (e.g. "Account" for Contact.AccountId). */
    public FieldDef relationship(String relationshipName) {
      for (FieldDef field : fields.values()) {
        if (relationshipName.equalsIgnoreCase(field.relationshipName)) {
          return field;
        }
      }
      return null;
    }

    FieldDef add(String name, String type) {
      FieldDef field = new FieldDef(name, type);
      fields.put(name, field);
      return field;
    }
  }

  private final Map<String, TypeDef> types = new LinkedHashMap<>();

  /**
   * Only these seven types exist, each with a handful of fields. A real organization has many more
   * standard types and fields. It also has many more Industry picklist values, and child
   * relationships besides Account's Contacts and Opportunities.
   */
  public Schema() {
    TypeDef user = type("User", "005");
    user.add("Username", "string").required = true;
    user.add("FirstName", "string");
    user.add("LastName", "string").required = true;
    user.add("Email", "email");

    TypeDef account = type("Account", "001");
    account.add("Name", "string").required = true;
    picklist(account.add("Industry", "picklist"), "Agriculture", "Banking", "Energy", "Technology");
    account.add("AnnualRevenue", "currency");
    account.add("NumberOfEmployees", "int");
    account.add("Phone", "phone");
    account.add("Website", "url");
    account.add("AccountNumber", "string");
    account.add("External_Id__c", "string").externalId = true;
    reference(account.add("OwnerId", "reference"), "User", "Owner");

    TypeDef contact = type("Contact", "003");
    contact.add("FirstName", "string");
    contact.add("LastName", "string").required = true;
    contact.add("Email", "email");
    contact.add("Phone", "phone");
    reference(contact.add("AccountId", "reference"), "Account", "Account");

    TypeDef lead = type("Lead", "00Q");
    lead.add("FirstName", "string");
    lead.add("LastName", "string").required = true;
    lead.add("Company", "string").required = true;
    lead.add("Email", "email");
    picklist(lead.add("Status", "picklist"), "Open - Not Contacted", "Working - Contacted", "Closed - Converted",
             "Closed - Not Converted");
    lead.add("IsConverted", "boolean").system = true;
    reference(lead.add("ConvertedAccountId", "reference"), "Account", "ConvertedAccount").system = true;
    reference(lead.add("ConvertedContactId", "reference"), "Contact", "ConvertedContact").system = true;
    reference(lead.add("ConvertedOpportunityId", "reference"), "Opportunity", "ConvertedOpportunity").system = true;

    TypeDef opportunity = type("Opportunity", "006");
    opportunity.add("Name", "string").required = true;
    picklist(opportunity.add("StageName", "picklist"), "Prospecting", "Qualification", "Closed Won", "Closed Lost")
        .required = true;
    opportunity.add("CloseDate", "date").required = true;
    opportunity.add("Amount", "currency");
    reference(opportunity.add("AccountId", "reference"), "Account", "Account");

    TypeDef pushTopic = type("PushTopic", "0IF");
    pushTopic.add("Name", "string").required = true;
    pushTopic.add("Query", "textarea").required = true;
    pushTopic.add("ApiVersion", "double").required = true;
    pushTopic.add("Description", "string");
    pushTopic.add("NotifyForFields", "picklist");
    pushTopic.add("IsActive", "boolean");

    TypeDef channel = type("StreamingChannel", "0M6");
    channel.add("Name", "string").required = true;
    channel.add("Description", "string");

    account.children.put("Contacts", new String[] {"Contact", "AccountId"});
    account.children.put("Opportunities", new String[] {"Opportunity", "AccountId"});
  }

  private TypeDef type(String name, String keyPrefix) {
    TypeDef type = new TypeDef(name, keyPrefix, false);
    type.add("Id", "id").system = true;
    types.put(name, type);
    addAudit(type);
    return type;
  }

  private void addAudit(TypeDef type) {
    type.add("CreatedDate", "datetime").system = true;
    type.add("LastModifiedDate", "datetime").system = true;
    type.add("IsDeleted", "boolean").system = true;
  }

  private static FieldDef picklist(FieldDef field, String... values) {
    field.picklist.addAll(List.of(values));
    return field;
  }

  private static FieldDef reference(FieldDef field, String referenceTo, String relationshipName) {
    field.referenceTo = referenceTo;
    field.relationshipName = relationshipName;
    return field;
  }

  /** The type of this name, ignoring case; a platform event type ("X__e") is made on first use. Null when unknown. */
  public synchronized TypeDef get(String name) {
    if (name == null) {
      return null;
    }
    for (TypeDef type : types.values()) {
      if (type.name.equalsIgnoreCase(name)) {
        return type;
      }
    }
    // Any unknown name ending in "__e" becomes an event type with only Id, ReplayId and
    // CreatedDate. A real organization knows only the platform events defined in it, each with its
    // own fields.
    if (name.endsWith("__e")) {
      TypeDef event = new TypeDef(name, "e0" + (types.size() % 10), true);
      event.add("Id", "id").system = true;
      event.add("ReplayId", "string").system = true;
      event.add("CreatedDate", "datetime").system = true;
      types.put(name, event);
      return event;
    }
    return null;
  }

  public synchronized List<TypeDef> all() {
    return new ArrayList<>(types.values());
  }
}
