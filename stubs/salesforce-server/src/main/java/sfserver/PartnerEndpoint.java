/*
 * Answers Partner SOAP API calls against the Org it is given. answer reads the session and
 * query-option headers and dispatches on the operation name. The write handlers check and change
 * the org's records while holding a lock on the org, and they report a failing record as an error
 * in its result instead of faulting the whole call. Query results wait in cursors, keyed by a
 * generated locator, until queryMore drains them.
 */
package sfserver;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sforce.soap.partner.*;
import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.bind.XmlObject;

/**
 * Stand-in for the Partner SOAP API ({base}/services/Soap/u/{version}): login, and the data, describe and utility calls over
 * the organization's records.
 */
public class PartnerEndpoint extends SoapEndpoint {

  static final String NS = "urn:partner.soap.sforce.com";
  static final String FAULT_NS = "urn:fault.partner.soap.sforce.com";
  private static final int DEFAULT_BATCH_SIZE = 500;
  private static final List<String> TEXT = List.of("string", "email", "phone", "textarea", "url", "picklist");

  private final Org org;
  private final String baseUrl;
  private final Map<String, Deque<SObject>> cursors = new ConcurrentHashMap<>();
  private final Instant started = Instant.now();

  public PartnerEndpoint(Org org, String baseUrl) {
    super(NS, FAULT_NS);
    this.org = org;
    this.baseUrl = baseUrl;
  }

  @Override
  protected XMLizable answer(Call call) {
    if (call.operation.equals("login")) {
      return login(call.request(new Login_element()));
    }
    SessionHeader_element session = call.header("SessionHeader", new SessionHeader_element());
    String userId = org.sessionUser(session == null ? null : session.getSessionId());
    QueryOptions_element options = call.header("QueryOptions", new QueryOptions_element());
    // Any positive batch size is honoured exactly here, whereas Salesforce accepts only 200 to
    // 2000 and may return batches of another size.
    int batchSize = options == null || options.getBatchSize() <= 0 ? DEFAULT_BATCH_SIZE : options.getBatchSize();
    switch (call.operation) {
      case "create": {
        CreateResponse_element response = new CreateResponse_element();
        // Results are always per record here, because no AllOrNoneHeader is read, so a failing
        // record never rolls back the others, unlike Salesforce when that header is set.
        response.setResult(save(call.request(new Create_element()).getSObjects(), true));
        return response;
      }
      case "update": {
        UpdateResponse_element response = new UpdateResponse_element();
        response.setResult(save(call.request(new Update_element()).getSObjects(), false));
        return response;
      }
      case "upsert": {
        Upsert_element request = call.request(new Upsert_element());
        UpsertResponse_element response = new UpsertResponse_element();
        response.setResult(upsert(request.getExternalIDFieldName(), request.getSObjects()));
        return response;
      }
      case "delete": {
        DeleteResponse_element response = new DeleteResponse_element();
        response.setResult(delete(call.request(new Delete_element()).getIds()));
        return response;
      }
      case "retrieve": {
        Retrieve_element request = call.request(new Retrieve_element());
        RetrieveResponse_element response = new RetrieveResponse_element();
        response.setResult(retrieve(request.getFieldList(), request.getSObjectType(), request.getIds()));
        return response;
      }
      case "merge": {
        MergeResponse_element response = new MergeResponse_element();
        response.setResult(merge(call.request(new Merge_element()).getRequest()));
        return response;
      }
      case "convertLead": {
        ConvertLeadResponse_element response = new ConvertLeadResponse_element();
        response.setResult(convertLead(call.request(new ConvertLead_element()).getLeadConverts(), userId));
        return response;
      }
      case "query": {
        QueryResponse_element response = new QueryResponse_element();
        response.setResult(query(call.request(new Query_element()).getQueryString(), false, batchSize));
        return response;
      }
      case "queryAll": {
        QueryAllResponse_element response = new QueryAllResponse_element();
        response.setResult(query(call.request(new QueryAll_element()).getQueryString(), true, batchSize));
        return response;
      }
      case "queryMore": {
        QueryMoreResponse_element response = new QueryMoreResponse_element();
        response.setResult(page(call.request(new QueryMore_element()).getQueryLocator(), batchSize, -1));
        return response;
      }
      case "search": {
        SearchResponse_element response = new SearchResponse_element();
        response.setResult(new Sosl(org).search(call.request(new Search_element()).getSearchString()));
        return response;
      }
      case "describeGlobal": {
        DescribeGlobalResponse_element response = new DescribeGlobalResponse_element();
        response.setResult(Describe.global(org));
        return response;
      }
      case "describeSObject": {
        DescribeSObjectResponse_element response = new DescribeSObjectResponse_element();
        response.setResult(Describe.sObject(org, call.request(new DescribeSObject_element()).getSObjectType()));
        return response;
      }
      case "getUserInfo": {
        GetUserInfoResponse_element response = new GetUserInfoResponse_element();
        response.setResult(userInfo(userId));
        return response;
      }
      case "getServerTimestamp": {
        GetServerTimestampResult result = new GetServerTimestampResult();
        result.setTimestamp(calendar(Instant.now()));
        GetServerTimestampResponse_element response = new GetServerTimestampResponse_element();
        response.setResult(result);
        return response;
      }
      case "getUpdated": {
        GetUpdated_element request = call.request(new GetUpdated_element());
        GetUpdatedResponse_element response = new GetUpdatedResponse_element();
        response.setResult(updated(request.getSObjectType(), request.getStartDate(), request.getEndDate()));
        return response;
      }
      case "getDeleted": {
        GetDeleted_element request = call.request(new GetDeleted_element());
        GetDeletedResponse_element response = new GetDeletedResponse_element();
        response.setResult(deleted(request.getSObjectType(), request.getStartDate(), request.getEndDate()));
        return response;
      }
      case "findDuplicates": {
        FindDuplicatesResponse_element response = new FindDuplicatesResponse_element();
        response.setResult(Duplicates.find(org, call.request(new FindDuplicates_element()).getSObjects()));
        return response;
      }
      case "findDuplicatesByIds": {
        FindDuplicatesByIdsResponse_element response = new FindDuplicatesByIdsResponse_element();
        response.setResult(Duplicates.findByIds(org, call.request(new FindDuplicatesByIds_element()).getIds()));
        return response;
      }
      case "resetPassword": {
        String user = call.request(new ResetPassword_element()).getUserId();
        String password = newPassword();
        org.setPassword(checkUser(user), password);
        ResetPasswordResult result = new ResetPasswordResult();
        result.setPassword(password);
        ResetPasswordResponse_element response = new ResetPasswordResponse_element();
        response.setResult(result);
        return response;
      }
      case "setPassword": {
        SetPassword_element request = call.request(new SetPassword_element());
        checkNewPassword(request.getPassword());
        org.setPassword(checkUser(request.getUserId()), request.getPassword());
        SetPasswordResponse_element response = new SetPasswordResponse_element();
        response.setResult(new SetPasswordResult());
        return response;
      }
      case "changeOwnPassword": {
        ChangeOwnPassword_element request = call.request(new ChangeOwnPassword_element());
        if (!Objects.equals(org.password(userId), request.getOldPassword())) {
          throw Fault.invalidOldPassword();
        }
        checkNewPassword(request.getNewPassword());
        org.setPassword(userId, request.getNewPassword());
        ChangeOwnPasswordResponse_element response = new ChangeOwnPasswordResponse_element();
        response.setResult(new ChangeOwnPasswordResult());
        return response;
      }
      case "logout":
        // Logout closes nothing in this stub, unlike Salesforce, which invalidates the session.
        return new LogoutResponse_element();
      default:
        // Partner calls that Salesforce does offer, such as undelete or describeSObjects, fault
        // here.
        throw Fault.unexpected("Operation not supported by the stand-in: " + call.operation);
    }
  }

  // --- login and users

  private LoginResponse_element login(Login_element request) {
    String userId = org.authenticate(request.getUsername(), request.getPassword());
    if (userId == null) {
      throw Fault.login("Invalid username, password, security token; or user locked out.");
    }
    LoginResult result = new LoginResult();
    result.setSessionId(org.openSession(userId));
    // Both URLs always name version 48.0, whatever version the login was sent to, unlike
    // Salesforce, which answers with the version of the endpoint called.
    result.setServerUrl(baseUrl + "/services/Soap/u/48.0/" + org.orgId.substring(0, 15));
    result.setMetadataServerUrl(baseUrl + "/services/Soap/m/48.0/" + org.orgId.substring(0, 15));
    result.setUserId(userId);
    result.setUserInfo(userInfo(userId));
    LoginResponse_element response = new LoginResponse_element();
    response.setResult(result);
    return response;
  }

  private GetUserInfoResult userInfo(String userId) {
    Map<String, String> user = org.find(userId);
    GetUserInfoResult info = new GetUserInfoResult();
    info.setUserId(userId);
    info.setUserName(user.get("Username"));
    info.setUserEmail(user.get("Email"));
    info.setUserFullName(user.get("FirstName") + " " + user.get("LastName"));
    info.setOrganizationId(org.orgId);
    // The organization name, language, locale, time zone, user type, currency and session length
    // are fixed values in this stub, not the user's or org's own settings as Salesforce reports
    // them.
    info.setOrganizationName("Stand-in Org");
    info.setUserLanguage("en_US");
    info.setUserLocale("en_US");
    info.setUserTimeZone("GMT");
    info.setUserType("Standard");
    info.setCurrencySymbol("$");
    info.setOrgDefaultCurrencyIsoCode("USD");
    info.setSessionSecondsValid(7200);
    return info;
  }

  private String checkUser(String userId) {
    if (!"User".equals(org.typeOf(userId))) {
      throw Fault.invalidId(userId);
    }
    return userId;
  }

  private static String newPassword() {
    SecureRandom random = new SecureRandom();
    StringBuilder password = new StringBuilder();
    String letters = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
    for (int i = 0; i < 8; i++) {
      password.append(letters.charAt(random.nextInt(letters.length())));
    }
    return password.append(random.nextInt(90) + 10).toString();
  }

  private static void checkNewPassword(String password) {
    if (password == null || password.length() < 8 || !password.matches(".*[A-Za-z].*") || !password.matches(".*\\d.*")) {
      throw Fault.invalidNewPassword("Your password must be at least 8 characters long and mix letters and numbers.");
    }
  }

  // --- records

  static Error error(StatusCode code, String message, String... fields) {
    Error error = new Error();
    error.setStatusCode(code);
    error.setMessage(message);
    error.setFields(fields);
    return error;
  }

  /** The fields that an sObject sets, by their names in the schema; null for the fields to null. */
  private Map<String, String> fields(Schema.TypeDef type, SObject sObject) {
    Map<String, String> fields = new LinkedHashMap<>();
    Iterator<XmlObject> children = sObject.getChildren();
    while (children.hasNext()) {
      XmlObject child = children.next();
      String name = child.getName().getLocalPart();
      if (name.equals("type") || name.equals("fieldsToNull") || name.equals("Id")) {
        continue;
      }
      Schema.FieldDef field = type.field(name);
      if (field == null && type.event) {
        field = type.fields.computeIfAbsent(name, n -> new Schema.FieldDef(n, "string"));
      }
      if (field == null) {
        throw Fault.invalidField(name, type.name);
      }
      if (!field.system) {
        fields.put(field.name, text(field, child.getValue()));
      }
    }
    if (sObject.getFieldsToNull() != null) {
      for (String name : sObject.getFieldsToNull()) {
        Schema.FieldDef field = type.field(name);
        if (field == null) {
          throw Fault.invalidField(name, type.name);
        }
        fields.put(field.name, null);
      }
    }
    return fields;
  }

  /** A value as the organization stores it: dates as yyyy-MM-dd, date-times in UTC, numbers plain. */
  private static String text(Schema.FieldDef field, Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof Calendar) {
      Instant instant = ((Calendar) value).toInstant();
      return field.type.equals("date") ? instant.atZone(ZoneOffset.UTC).toLocalDate().toString() : Org.DATETIME.format(instant);
    }
    if (value instanceof Number) {
      String plain = new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
      return field.type.equals("int") && plain.contains(".") ? plain.substring(0, plain.indexOf('.')) : plain;
    }
    return value.toString();
  }

  private Error check(Schema.TypeDef type, Map<String, String> record) {
    List<String> missing = new ArrayList<>();
    for (Schema.FieldDef field : type.fields.values()) {
      if (field.required && (record.get(field.name) == null || record.get(field.name).isEmpty())) {
        missing.add(field.name);
      }
    }
    if (!missing.isEmpty()) {
      return error(StatusCode.REQUIRED_FIELD_MISSING, "Required fields are missing: " + missing, missing.toArray(new String[0]));
    }
    if (type.name.equals("PushTopic")) {
      new Soql(org).parse(record.get("Query")); // a query that doesn't parse is the call's MALFORMED_QUERY fault
    }
    for (Schema.FieldDef field : type.fields.values()) {
      String value = record.get(field.name);
      if (field.referenceTo != null && value != null && !field.system) {
        Map<String, String> target = org.find(value);
        if (target == null || !field.referenceTo.equals(org.typeOf(target.get("Id")))) {
          return error(StatusCode.INVALID_CROSS_REFERENCE_KEY, field.name + ": id value of incorrect type: " + value, field.name);
        }
      }
      if (value != null && Soql.numeric(field) && !value.matches("-?\\d+(\\.\\d+)?")) {
        return error(StatusCode.INVALID_TYPE_ON_FIELD_IN_RECORD, field.name + ": value not of required type: " + value, field.name);
      }
    }
    return null;
  }

  private Error lookup(String id, String type) {
    if (id == null || id.isEmpty()) {
      return error(StatusCode.MISSING_ARGUMENT, "Id not specified in an update call", "Id");
    }
    if (!id.matches("[A-Za-z0-9]{15}|[A-Za-z0-9]{18}")) {
      return error(StatusCode.MALFORMED_ID, "Invalid id: " + id, "Id");
    }
    Map<String, String> record = org.find(id);
    if (record == null || (type != null && !type.equals(org.typeOf(record.get("Id"))))) {
      return error(StatusCode.INVALID_CROSS_REFERENCE_KEY, "invalid cross reference id", "Id");
    }
    if ("true".equals(record.get("IsDeleted"))) {
      return error(StatusCode.ENTITY_IS_DELETED, "entity is deleted", "Id");
    }
    return null;
  }

  /** Writes the fields over a record where the record they make passes the type's checks, else gives the error. */
  private Error update(Schema.TypeDef type, Map<String, String> record, Map<String, String> fields) {
    Map<String, String> changed = new LinkedHashMap<>(record);
    changed.putAll(fields);
    Error error = check(type, changed);
    if (error == null) {
      record.putAll(fields);
      org.touch(record);
    }
    return error;
  }

  private SaveResult[] save(SObject[] sObjects, boolean create) {
    SaveResult[] results = new SaveResult[sObjects.length];
    for (int i = 0; i < sObjects.length; i++) {
      Schema.TypeDef type = org.schema.get(sObjects[i].getType());
      if (type == null) {
        throw Fault.invalidType(sObjects[i].getType());
      }
      Map<String, String> fields = fields(type, sObjects[i]);
      SaveResult result = new SaveResult();
      synchronized (org) {
        Error error;
        if (create) {
          error = check(type, fields);
          if (error == null) {
            result.setId(org.insert(type.name, fields));
          }
        } else {
          String id = sObjects[i].getId() != null ? sObjects[i].getId() : (String) sObjects[i].getField("Id");
          error = lookup(id, type.name);
          if (error == null) {
            Map<String, String> record = org.find(id);
            error = update(type, record, fields);
            if (error == null) {
              result.setId(record.get("Id"));
            }
          }
        }
        result.setSuccess(error == null);
        result.setErrors(error == null ? new Error[0] : new Error[] {error});
      }
      results[i] = result;
    }
    return results;
  }

  private UpsertResult[] upsert(String externalIdField, SObject[] sObjects) {
    UpsertResult[] results = new UpsertResult[sObjects.length];
    for (int i = 0; i < sObjects.length; i++) {
      Schema.TypeDef type = org.schema.get(sObjects[i].getType());
      if (type == null) {
        throw Fault.invalidType(sObjects[i].getType());
      }
      Schema.FieldDef key = type.field(externalIdField);
      if (key == null || !(key.externalId || key.name.equals("Id"))) {
        throw Fault.invalidField(externalIdField, type.name);
      }
      String value = key.name.equals("Id") ? sObjects[i].getId() : text(key, sObjects[i].getField(key.name));
      UpsertResult result = new UpsertResult();
      Error error = null;
      synchronized (org) {
        List<Map<String, String>> matches = new ArrayList<>();
        for (Map<String, String> record : org.all(type.name)) {
          if (value != null && value.equals(record.get(key.name)) && !"true".equals(record.get("IsDeleted"))) {
            matches.add(record);
          }
        }
        Map<String, String> fields = fields(type, sObjects[i]);
        if (value == null) {
          error = error(StatusCode.MISSING_ARGUMENT, externalIdField + " not specified", externalIdField);
        } else if (matches.size() > 1) {
          error = error(StatusCode.DUPLICATE_EXTERNAL_ID, "Duplicate external id specified: " + value, externalIdField);
        } else if (matches.isEmpty()) {
          error = check(type, fields);
          if (error == null) {
            result.setId(org.insert(type.name, fields));
            result.setCreated(true);
          }
        } else {
          Map<String, String> record = matches.get(0);
          error = update(type, record, fields);
          if (error == null) {
            result.setId(record.get("Id"));
          }
        }
      }
      result.setSuccess(error == null);
      result.setErrors(error == null ? new Error[0] : new Error[] {error});
      results[i] = result;
    }
    return results;
  }

  private DeleteResult[] delete(String[] ids) {
    DeleteResult[] results = new DeleteResult[ids.length];
    for (int i = 0; i < ids.length; i++) {
      DeleteResult result = new DeleteResult();
      synchronized (org) {
        Error error = lookup(ids[i], null);
        if (error == null) {
          Map<String, String> record = org.find(ids[i]);
          org.delete(record);
          result.setId(record.get("Id"));
        }
        result.setSuccess(error == null);
        result.setErrors(error == null ? new Error[0] : new Error[] {error});
      }
      results[i] = result;
    }
    return results;
  }

  private SObject[] retrieve(String fieldList, String typeName, String[] ids) {
    Schema.TypeDef type = org.schema.get(typeName);
    if (type == null) {
      throw Fault.invalidType(typeName);
    }
    SObject[] result = new SObject[ids.length];
    for (int i = 0; i < ids.length; i++) {
      if (!ids[i].matches("[A-Za-z0-9]{15}|[A-Za-z0-9]{18}")) {
        throw Fault.invalidId(ids[i]);
      }
      List<SObject> found = new Soql(org).run("SELECT " + fieldList + " FROM " + type.name + " WHERE Id = '" + ids[i] + "'",
                                              false);
      if (!found.isEmpty()) {
        found.get(0).setId(ids[i]);
      }
      result[i] = found.isEmpty() ? null : found.get(0);
    }
    return result;
  }

  private MergeResult[] merge(MergeRequest[] requests) {
    MergeResult[] results = new MergeResult[requests.length];
    for (int i = 0; i < requests.length; i++) {
      SObject master = requests[i].getMasterRecord();
      Schema.TypeDef type = org.schema.get(master.getType());
      if (type == null) {
        throw Fault.invalidType(master.getType());
      }
      MergeResult result = new MergeResult();
      List<String> updatedRelated = new ArrayList<>();
      synchronized (org) {
        // Any number of records to merge is accepted here, while Salesforce merges at most two
        // into the master per request.
        Error error = List.of("Account", "Contact", "Lead").contains(type.name) ? lookup(master.getId(), type.name)
            : error(StatusCode.INVALID_TYPE_FOR_OPERATION, "entity type cannot be merged");
        String[] mergeIds = requests[i].getRecordToMergeIds();
        for (String id : mergeIds) {
          if (error == null) {
            error = lookup(id, type.name);
          }
        }
        if (error == null) {
          Map<String, String> record = org.find(master.getId());
          record.putAll(fields(type, master));
          org.touch(record);
          for (String id : mergeIds) {
            String mergedId = org.find(id).get("Id");
            for (Schema.TypeDef other : org.schema.all()) {
              for (Schema.FieldDef field : other.fields.values()) {
                if (type.name.equals(field.referenceTo)) {
                  for (Map<String, String> related : org.all(other.name)) {
                    if (mergedId.equals(related.get(field.name))) {
                      related.put(field.name, record.get("Id"));
                      org.touch(related);
                      updatedRelated.add(related.get("Id"));
                    }
                  }
                }
              }
            }
            org.delete(org.find(mergedId));
          }
          result.setId(record.get("Id"));
          result.setMergedRecordIds(Arrays.stream(mergeIds).map(id -> org.find(id).get("Id")).toArray(String[]::new));
          result.setUpdatedRelatedIds(updatedRelated.toArray(new String[0]));
        }
        result.setSuccess(error == null);
        result.setErrors(error == null ? new Error[0] : new Error[] {error});
      }
      results[i] = result;
    }
    return results;
  }

  private LeadConvertResult[] convertLead(LeadConvert[] converts, String userId) {
    LeadConvertResult[] results = new LeadConvertResult[converts.length];
    for (int i = 0; i < converts.length; i++) {
      LeadConvert convert = converts[i];
      LeadConvertResult result = new LeadConvertResult();
      synchronized (org) {
        Error error = lookup(convert.getLeadId(), "Lead");
        Map<String, String> lead = error == null ? org.find(convert.getLeadId()) : null;
        if (error == null && "true".equals(lead.get("IsConverted"))) {
          error = error(StatusCode.CANNOT_UPDATE_CONVERTED_LEAD, "This lead was already converted.");
        }
        // A converted status is accepted here only by its name's prefix, whereas Salesforce
        // accepts any lead status marked as converted, whatever its name.
        if (error == null && (convert.getConvertedStatus() == null
            || !org.schema.get("Lead").field("Status").picklist.contains(convert.getConvertedStatus())
            || !convert.getConvertedStatus().startsWith("Closed - Converted"))) {
          error = error(StatusCode.INVALID_STATUS, "invalid convertedStatus: " + convert.getConvertedStatus(), "Status");
        }
        if (error == null && convert.getAccountId() != null) {
          error = lookup(convert.getAccountId(), "Account");
        }
        if (error == null && convert.getContactId() != null) {
          error = lookup(convert.getContactId(), "Contact");
        }
        if (error == null) {
          String accountId = convert.getAccountId() != null ? org.find(convert.getAccountId()).get("Id")
              : org.insert("Account", record("Name", lead.get("Company"), "OwnerId", owner(convert, userId)));
          String contactId = convert.getContactId() != null ? org.find(convert.getContactId()).get("Id")
              : org.insert("Contact", record("FirstName", lead.get("FirstName"), "LastName", lead.get("LastName"), "Email",
                                             lead.get("Email"), "AccountId", accountId));
          String opportunityId = null;
          if (!convert.isDoNotCreateOpportunity()) {
            String name = convert.getOpportunityName() != null ? convert.getOpportunityName() : lead.get("Company") + "-";
            opportunityId = org.insert("Opportunity", record("Name", name, "StageName", "Prospecting", "CloseDate",
                                                             LocalDate.now().plusDays(30).toString(), "AccountId", accountId));
          }
          lead.put("IsConverted", "true");
          lead.put("Status", convert.getConvertedStatus());
          lead.put("ConvertedAccountId", accountId);
          lead.put("ConvertedContactId", contactId);
          lead.put("ConvertedOpportunityId", opportunityId);
          org.touch(lead);
          result.setLeadId(lead.get("Id"));
          result.setAccountId(accountId);
          result.setContactId(contactId);
          result.setOpportunityId(opportunityId);
        }
        result.setSuccess(error == null);
        result.setErrors(error == null ? new Error[0] : new Error[] {error});
      }
      results[i] = result;
    }
    return results;
  }

  private static String owner(LeadConvert convert, String userId) {
    return convert.getOwnerId() != null ? convert.getOwnerId() : userId;
  }

  private static Map<String, String> record(String... namesAndValues) {
    Map<String, String> record = new LinkedHashMap<>();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      record.put(namesAndValues[i], namesAndValues[i + 1]);
    }
    return record;
  }

  // --- queries

  private QueryResult query(String soql, boolean all, int batchSize) {
    Soql engine = new Soql(org);
    Soql.Query query = engine.parseWithSubqueries(soql);
    if (query.count) {
      QueryResult result = new QueryResult();
      result.setDone(true);
      result.setSize(engine.count(query, all));
      result.setRecords(new SObject[0]);
      return result;
    }
    List<SObject> records = engine.run(soql, all);
    String locator = UUID.randomUUID().toString().replace("-", "").substring(0, 15) + "-";
    cursors.put(locator, new ArrayDeque<>(records));
    return page(locator, batchSize, records.size());
  }

  private QueryResult page(String locator, int batchSize, int size) {
    Deque<SObject> remaining = cursors.get(locator);
    if (remaining == null) {
      throw Fault.invalidLocator();
    }
    List<SObject> page = new ArrayList<>();
    while (page.size() < batchSize && !remaining.isEmpty()) {
      page.add(remaining.poll());
    }
    QueryResult result = new QueryResult();
    result.setRecords(page.toArray(new SObject[0]));
    result.setSize(size >= 0 ? size : page.size() + remaining.size());
    result.setDone(remaining.isEmpty());
    if (remaining.isEmpty()) {
      cursors.remove(locator);
    } else {
      result.setQueryLocator(locator);
    }
    return result;
  }

  // --- replication

  private Schema.TypeDef replicated(String typeName, Calendar start, Calendar end) {
    Schema.TypeDef type = org.schema.get(typeName);
    if (type == null) {
      throw Fault.invalidType(typeName);
    }
    if (!start.before(end)) {
      throw Fault.unexpected("INVALID_REPLICATION_DATE: startDate must chronologically precede endDate");
    }
    return type;
  }

  private GetUpdatedResult updated(String typeName, Calendar start, Calendar end) {
    Schema.TypeDef type = replicated(typeName, start, end);
    String from = Org.format(start);
    String to = Org.format(end);
    List<String> ids = new ArrayList<>();
    for (Map<String, String> record : org.all(type.name)) {
      String modified = record.get("LastModifiedDate");
      if (!"true".equals(record.get("IsDeleted")) && modified.compareTo(from) >= 0 && modified.compareTo(to) < 0) {
        ids.add(record.get("Id"));
      }
    }
    GetUpdatedResult result = new GetUpdatedResult();
    result.setIds(ids.toArray(new String[0]));
    result.setLatestDateCovered(latest(end));
    return result;
  }

  private GetDeletedResult deleted(String typeName, Calendar start, Calendar end) {
    Schema.TypeDef type = replicated(typeName, start, end);
    String from = Org.format(start);
    String to = Org.format(end);
    List<DeletedRecord> records = new ArrayList<>();
    for (Map<String, String> record : org.all(type.name)) {
      String modified = record.get("LastModifiedDate");
      if ("true".equals(record.get("IsDeleted")) && modified.compareTo(from) >= 0 && modified.compareTo(to) < 0) {
        DeletedRecord deleted = new DeletedRecord();
        deleted.setId(record.get("Id"));
        deleted.setDeletedDate(calendar(Instant.from(Org.DATETIME.parse(modified))));
        records.add(deleted);
      }
    }
    GetDeletedResult result = new GetDeletedResult();
    result.setDeletedRecords(records.toArray(new DeletedRecord[0]));
    result.setEarliestDateAvailable(calendar(started));
    result.setLatestDateCovered(latest(end));
    return result;
  }

  private static Calendar latest(Calendar end) {
    Instant now = Instant.now();
    return calendar(end.toInstant().isAfter(now) ? now : end.toInstant());
  }

  static Calendar calendar(Instant instant) {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    calendar.setTimeInMillis(instant.toEpochMilli());
    return calendar;
  }

  static boolean text(Schema.FieldDef field) {
    return TEXT.contains(field.type);
  }
}
