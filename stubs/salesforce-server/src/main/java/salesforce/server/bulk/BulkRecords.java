/*
 * check enforces only unknown fields, read-only system fields, missing required fields on insert
 * and the query of a PushTopic, not the field types, lengths or picklist values the platform
 * validates before writing a record.
 */
package salesforce.server.bulk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.XmlObject;

import sfserver.Fault;
import sfserver.Org;
import sfserver.Schema;
import sfserver.Soql;

/**
 * Stand-in for the record processing behind Salesforce's Bulk APIs: the insert, update, upsert, delete and query of one
 * record (or one query) against the organization's records, each giving a result row as the Bulk APIs report it.
 */
public class BulkRecords {

  /** The outcome of one record: its id, whether it was created, or the error (status code, message, fields). */
  public static class Outcome {
    public String id;
    public boolean success;
    public boolean created;
    public String statusCode;
    public String message;
    public List<String> fields = new ArrayList<>();

    static Outcome ok(String id, boolean created) {
      Outcome outcome = new Outcome();
      outcome.id = id;
      outcome.success = true;
      outcome.created = created;
      return outcome;
    }

    static Outcome error(String statusCode, String message, String... fields) {
      Outcome outcome = new Outcome();
      outcome.statusCode = statusCode;
      outcome.message = message;
      outcome.fields.addAll(List.of(fields));
      return outcome;
    }

    /** The error as the result rows of both Bulk APIs give it: "code:message:fields --". */
    String errorText() {
      return statusCode + ":" + message + ":" + String.join(",", fields) + " --";
    }
  }

  private final Org org;

  public BulkRecords(Org org) {
    this.org = org;
  }

  /** The user of a session id; null when the session is unknown. */
  public String user(String sessionId) {
    return org.userOfSession(sessionId);
  }

  public Schema.TypeDef type(String name) {
    return org.schema.get(name);
  }

  /** The rows of a SOQL query (deleted records too when all), columns in select order; a relationship column is a map. */
  public List<Map<String, Object>> query(String query, boolean all) {
    List<Map<String, Object>> rows = new ArrayList<>();
    for (SObject record : new Soql(org).run(query, all)) {
      rows.add(row(record));
    }
    return rows;
  }

  private static Map<String, Object> row(XmlObject record) {
    Map<String, Object> row = new LinkedHashMap<>();
    record.getChildren().forEachRemaining(field -> {
      String name = field.getName().getLocalPart();
      if (!"type".equals(name) && !(field.getValue() instanceof XmlObject)) {
        row.put(name, field.getValue() == null && field.hasChildren() ? row(field) : field.getValue());
      }
    });
    return row;
  }

  /** Runs one record of a job's operation (insert, update, upsert, delete, hardDelete). */
  public Outcome apply(String operation, String typeName, String externalIdField, Map<String, String> values) {
    synchronized (org) {
      Schema.TypeDef type = type(typeName);
      switch (operation) {
        case "insert":
          return insert(type, values);
        case "update":
          return update(type, values);
        case "upsert":
          return upsert(type, externalIdField, values);
        case "delete":
        case "hardDelete":
          return delete(type, values.get("Id"), "hardDelete".equals(operation));
        default:
          return Outcome.error("INVALID_OPERATION", "operation not supported: " + operation);
      }
    }
  }

  private Outcome insert(Schema.TypeDef type, Map<String, String> values) {
    Outcome invalid = check(type, values, true);
    if (invalid != null) {
      return invalid;
    }
    Map<String, String> fields = clean(type, values);
    fields.values().removeIf(java.util.Objects::isNull);
    return Outcome.ok(org.insert(type.name, fields), true);
  }

  private Outcome update(Schema.TypeDef type, Map<String, String> values) {
    String id = values.get("Id");
    if (id == null || id.isEmpty()) {
      return Outcome.error("MISSING_ARGUMENT", "Id not specified in an update call", "Id");
    }
    Map<String, String> record = live(type, id);
    if (record == null) {
      return notFound(type, id);
    }
    Outcome invalid = check(type, values, false);
    if (invalid != null) {
      return invalid;
    }
    clean(type, values).forEach((name, value) -> {
      if (value == null) {
        record.remove(name);
      } else {
        record.put(name, value);
      }
    });
    org.touch(record);
    return Outcome.ok(record.get("Id"), false);
  }

  private Outcome upsert(Schema.TypeDef type, String externalIdField, Map<String, String> values) {
    Schema.FieldDef key = externalIdField == null ? null : type.field(externalIdField);
    if (key == null || !(key.externalId || "Id".equals(key.name))) {
      return Outcome.error("INVALID_FIELD", "Field name provided, " + externalIdField + " is not an External ID or indexed field for "
          + type.name, String.valueOf(externalIdField));
    }
    String value = values.get(key.name);
    if (value == null || value.isEmpty()) {
      return Outcome.error("MISSING_ARGUMENT", key.name + " not specified", key.name);
    }
    List<Map<String, String>> matches = new ArrayList<>();
    for (Map<String, String> record : org.all(type.name)) {
      if (!"true".equals(record.get("IsDeleted")) && value.equals(record.get(key.name))) {
        matches.add(record);
      }
    }
    if (matches.size() > 1) {
      return Outcome.error("DUPLICATE_EXTERNAL_ID", key.name + ": more than one record found for external id field: " + value, key.name);
    }
    if (matches.isEmpty()) {
      return "Id".equals(key.name) ? notFound(type, value) : insert(type, values);
    }
    Map<String, String> withId = new LinkedHashMap<>(values);
    withId.put("Id", matches.get(0).get("Id"));
    return update(type, withId);
  }

  private Outcome delete(Schema.TypeDef type, String id, boolean hard) {
    Map<String, String> record = id == null ? null : live(type, id);
    if (record == null) {
      return id == null ? Outcome.error("MISSING_ARGUMENT", "Id not specified in a delete call", "Id") : notFound(type, id);
    }
    if (hard) {
      org.table(type.name).remove(record.get("Id"));
    } else {
      org.delete(record);
    }
    return Outcome.ok(record.get("Id"), false);
  }

  /** The record of this id and type that is not deleted; null otherwise. */
  private Map<String, String> live(Schema.TypeDef type, String id) {
    Map<String, String> record = org.find(id);
    return record != null && type.name.equals(org.typeOf(record.get("Id"))) && !"true".equals(record.get("IsDeleted")) ? record : null;
  }

  private Outcome notFound(Schema.TypeDef type, String id) {
    Map<String, String> record = org.find(id);
    if (record != null && "true".equals(record.get("IsDeleted"))) {
      return Outcome.error("ENTITY_IS_DELETED", "entity is deleted");
    }
    if (id.length() != 15 && id.length() != 18 || !id.startsWith(type.keyPrefix)) {
      return Outcome.error("MALFORMED_ID", type.name + " ID: id value of incorrect type: " + id, "Id");
    }
    return Outcome.error("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
  }

  /** The error of the first unknown or read-only field, or of the required fields left out on insert; null when fine. */
  private Outcome check(Schema.TypeDef type, Map<String, String> values, boolean insert) {
    for (String name : values.keySet()) {
      Schema.FieldDef field = type.field(name);
      if (field == null) {
        return Outcome.error("INVALID_FIELD", "No such column '" + name + "' on entity '" + type.name + "'.", name);
      }
      if (field.system && !(field.name.equals("Id") && !insert)) {
        return Outcome.error("INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: " + field.name + ".", field.name);
      }
    }
    if (type.name.equals("PushTopic") && values.get("Query") != null) {
      try {
        new Soql(org).parse(values.get("Query"));
      } catch (Fault fault) {
        return Outcome.error(fault.getFault().getExceptionCode().toString(), fault.getFault().getExceptionMessage(), "Query");
      }
    }
    if (insert) {
      List<String> missing = new ArrayList<>();
      for (Schema.FieldDef field : type.fields.values()) {
        String value = values.get(field.name);
        if (field.required && !field.system && (value == null || value.isEmpty())) {
          missing.add(field.name);
        }
      }
      if (!missing.isEmpty()) {
        return Outcome.error("REQUIRED_FIELD_MISSING", "Required fields are missing: " + missing, missing.toArray(new String[0]));
      }
    }
    return null;
  }

  /** The values under the fields' own names, without Id; an empty value clears the field. */
  private static Map<String, String> clean(Schema.TypeDef type, Map<String, String> values) {
    Map<String, String> result = new LinkedHashMap<>();
    values.forEach((name, value) -> {
      Schema.FieldDef field = type.field(name);
      if (!field.name.equals("Id")) {
        // An empty value clears the field here, and #N/A gets no special treatment, while the Bulk
        // APIs ignore an empty value on update and set a field to null only for #N/A.
        result.put(field.name, value == null || value.isEmpty() ? null : value);
      }
    });
    return result;
  }
}
