/*
 * Checks the connector's request/response operations, DataSense metadata and error reporting
 * against a SalesforceServer started once for the class, with one shared Runner logged in as
 * SalesforceServer.USERNAME. Tests go through call, which detaches the payload, and through the
 * helpers create and query built on it. Because server state persists across tests, tests create
 * their own records and look them up by the returned ids. properties builds connection settings
 * for any user, so the password and login tests can open extra Runners or one-shot Runner.run
 * calls against the same server. Failures appear either as thrown exceptions, whose
 * ModuleException type errorType reads, or as per-item status codes in a BulkOperationResult.
 */
package org.mule.extension.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.api.core.LeadConvertResult;
import org.mule.extension.salesforce.api.core.MergeResult;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.api.core.UpsertResult;
import org.mule.extension.salesforce.api.metadata.DescribeGlobalResult;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.api.search.SearchResult;
import org.mule.extension.salesforce.api.utility.FindDuplicatesResult;
import org.mule.extension.salesforce.api.utility.GetDeletedResult;
import org.mule.extension.salesforce.api.utility.GetUpdatedResult;
import org.mule.extension.salesforce.api.utility.GetUserInfoResult;
import org.mule.extension.salesforce.api.utility.ResetPasswordResult;
import org.mule.extension.salesforce.internal.extension.SalesforceExtension;
import org.mule.extension.salesforce.internal.model.service.antlr.soslquery.SoslEntity;
import org.mule.extension.salesforce.internal.service.antlr.soslquery.SoslQueryParser;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.exception.ModuleException;

import host.Runner;
import sfserver.SalesforceServer;

/** The core jobs of the connector, run through the runner against the stand-in server. */
class SalesforceTest {

  /**
   * Shared by every test, started in start and closed in stop.
   */
  private static SalesforceServer server;
  private static Runner runner;

  @BeforeAll
  static void start() throws Exception {
    // The server is started with port 0, and its address is read back later by properties through
    // baseUrl.
    server = SalesforceServer.start(0);
    // properties reads server.baseUrl, so the server must be started before this line.
    runner = new Runner(SalesforceExtension.class, properties(SalesforceServer.USERNAME, SalesforceServer.PASSWORD));
  }

  @AfterAll
  static void stop() {
    runner.close();
    server.close();
  }

  /**
   * Loads example.properties, points url at this server and sets the given credentials. For any
   * user other than USERNAME, securityToken is removed, so that login uses only the username and
   * password.
   */
  static Properties properties(String username, String password) throws Exception {
    Properties properties = Runner.load(Path.of("example.properties"));
    properties.setProperty("url", server.baseUrl() + "/services/Soap/u/48.0");
    properties.setProperty("username", username);
    properties.setProperty("password", password);
    if (!username.equals(SalesforceServer.USERNAME)) {
      properties.remove("securityToken");
    }
    return properties;
  }

  private static Object call(String operation, Map<String, ?> parameters) throws Exception {
    return runner.detach(runner.call(operation, parameters));
  }

  private static String create(String type, String json) throws Exception {
    // Only the first item's id is returned, even for a multi-record array. If the call fails, the
    // first item's message is shown.
    BulkOperationResult<Result> created = (BulkOperationResult<Result>) call("create", Map.of("type", type, "records", json));
    assertTrue(created.isSuccessful(), () -> created.getItems().get(0).getMessage());
    return created.getItems().get(0).getPayload().getId();
  }

  private static List<Map<String, Object>> query(String operation, String soql, Map<String, ?> more) throws Exception {
    // more is copied into a HashMap because callers pass immutable Map.of values and
    // salesforceQuery has to be added. operation is "query" or "queryAll".
    Map<String, Object> parameters = new java.util.HashMap<>(more);
    parameters.put("salesforceQuery", soql);
    return (List<Map<String, Object>>) call(operation, parameters);
  }

  private static String errorType(Exception e) {
    // The cast fails the test if the exception is not a ModuleException. Its type's string is
    // compared with names such as INVALID_INPUT.
    return ((ModuleException) e).getType().toString();
  }

  // --- one test per job

  @Test
  void createThenRetrieve() throws Exception {
    String id = create("Account", "[{\"Name\":\"Retrieved\",\"NumberOfEmployees\":7}]");
    List<Map<String, Object>> records = (List<Map<String, Object>>) call("retrieve", Map.of("type", "Account",
        "retrieveRequest", "{\"ids\":[\"" + id + "\"],\"fields\":[\"Name\",\"NumberOfEmployees\"]}"));
    assertEquals("Retrieved", records.get(0).get("Name"));
    // NumberOfEmployees was sent as the number 7 and comes back as the string "7", so retrieve
    // gives field values as strings.
    assertEquals("7", records.get(0).get("NumberOfEmployees"));
  }

  @Test
  void update() throws Exception {
    String id = create("Account", "[{\"Name\":\"Before\"}]");
    BulkOperationResult<Result> updated = (BulkOperationResult<Result>) call("update",
        Map.of("type", "Account", "records", "[{\"Id\":\"" + id + "\",\"Name\":\"After\"}]"));
    assertTrue(updated.isSuccessful());
    // The record is read back through query, so the update is checked independently of its own
    // result.
    assertEquals("After", query("query", "SELECT Name FROM Account WHERE Id = '" + id + "'", Map.of()).get(0).get("Name"));
  }

  @Test
  void upsertCreatesThenUpdates() throws Exception {
    // Both calls send the same record keyed by External_Id__c EXT-1. The first creates it, and the
    // second matches and updates it, keeping the same id.
    Map<String, String> parameters = Map.of("objectType", "Account", "externalIdFieldName", "External_Id__c",
        "records", "[{\"External_Id__c\":\"EXT-1\",\"Name\":\"Upserted\"}]");
    UpsertResult first = ((BulkOperationResult<UpsertResult>) call("upsert", parameters)).getItems().get(0).getPayload();
    UpsertResult second = ((BulkOperationResult<UpsertResult>) call("upsert", parameters)).getItems().get(0).getPayload();
    assertTrue(first.isCreated());
    assertFalse(second.isCreated());
    assertEquals(first.getId(), second.getId());
  }

  @Test
  void deleteShowsInQueryAllAndGetDeleted() throws Exception {
    String id = create("Account", "[{\"Name\":\"Doomed\"}]");
    assertTrue(((BulkOperationResult<Result>) call("delete", Map.of("ids", List.of(id)))).isSuccessful());
    // After the delete, query no longer finds the record, queryAll still returns it, and
    // getDeleted lists it.
    assertTrue(query("query", "SELECT Id FROM Account WHERE Id = '" + id + "'", Map.of()).isEmpty());
    assertEquals(1, query("queryAll", "SELECT Id FROM Account WHERE Id = '" + id + "'", Map.of()).size());
    // The window runs from a day before now to a day after, so it contains the deletion just made.
    GetDeletedResult deleted = (GetDeletedResult) call("getDeleted", Map.of("objectType", "Account",
        "startDate", LocalDateTime.now().minusDays(1), "endDate", LocalDateTime.now().plusDays(1)));
    assertTrue(List.of(deleted.getDeletedRecords()).stream().anyMatch(r -> r.getId().equals(id)));
  }

  @Test
  void merge() throws Exception {
    String master = create("Account", "[{\"Name\":\"Master\"}]");
    String duplicate = create("Account", "[{\"Name\":\"Duplicate\"}]");
    // The contact belongs to the duplicate, so the merge must reparent it and report it in
    // updatedRelatedIds.
    String contact = create("Contact", "[{\"LastName\":\"Moved\",\"AccountId\":\"" + duplicate + "\"}]");
    // ids lists the records merged into the master. The masterRecord JSON also sets Phone on the
    // master.
    MergeResult merged = (MergeResult) call("merge", Map.of("type", "Account", "ids", List.of(duplicate),
        "masterRecord", "{\"Id\":\"" + master + "\",\"Phone\":\"555\"}"));
    assertTrue(merged.isSuccess());
    assertEquals(List.of(duplicate), merged.getMergedRecordIds());
    assertEquals(List.of(contact), merged.getUpdatedRelatedIds());
  }

  @Test
  void convertLead() throws Exception {
    String lead = create("Lead", "[{\"LastName\":\"Doe\",\"Company\":\"Initech\"}]");
    // With doNotCreateOpportunity true, the opportunity id is null. The new account takes its Name
    // from the lead's Company, which the query below checks.
    LeadConvertResult converted = (LeadConvertResult) call("convertLead", Map.of("leadConvertRequest",
        "{\"leadId\":\"" + lead + "\",\"convertedStatus\":\"Closed - Converted\",\"doNotCreateOpportunity\":true}"));
    assertTrue(converted.isSuccess());
    assertNotNull(converted.getAccountId());
    assertEquals(null, converted.getOpportunityId());
    assertEquals("Initech", query("query", "SELECT Name FROM Account WHERE Id = '" + converted.getAccountId() + "'", Map.of())
        .get(0).get("Name"));
  }

  @Test
  void queryWithRelationshipsAndPlaceholders() throws Exception {
    String account = create("Account", "[{\"Name\":\"Parent Co\"}]");
    create("Contact", "[{\"LastName\":\"Child\",\"Email\":\"child@parent.co\",\"AccountId\":\"" + account + "\"}]");
    // :mail is replaced by the parameter value, which carries its own quotes and is inserted into
    // the SOQL as written.
    Map<String, Object> contact = query("query", "SELECT LastName, Account.Name FROM Contact WHERE Email = :mail",
                                        Map.of("parameters", Map.of("mail", "'child@parent.co'"))).get(0);
    // A parent relationship field comes back as a nested map under the relationship name.
    assertEquals("Parent Co", ((Map<?, ?>) contact.get("Account")).get("Name"));
    // A child subquery comes back as a list of maps under "Contacts".
    Map<String, Object> parent = query("query", "SELECT Name, (SELECT LastName FROM Contacts) FROM Account WHERE Id = '"
        + account + "'", Map.of()).get(0);
    assertEquals("Child", ((List<Map<?, ?>>) parent.get("Contacts")).get(0).get("LastName"));
  }

  @Test
  void dsqlQueryIsTranslatedToSoql() throws Exception {
    create("Account", "[{\"Name\":\"Dq Acme\"},{\"Name\":\"Dq Birch\"},{\"Name\":\"Dx Other\"}]");
    // Traced: the ORs select all three names, LIKE 'Dq%' keeps two of them, DESC orders Dq Birch
    // before Dq Acme, and LIMIT 5 removes nothing.
    List<Map<String, Object>> found = query("query", "dsql:SELECT Id, Name FROM Account WHERE (Name = 'Dq Acme' OR "
        + "Name = 'Dx Other' OR Name = 'Dq Birch') AND Name LIKE 'Dq%' ORDER BY Name DESC LIMIT 5", Map.of());
    assertEquals(List.of("Dq Birch", "Dq Acme"), found.stream().map(r -> r.get("Name")).collect(Collectors.toList()));
  }

  @Test
  void queryAllReadsEveryPage() throws Exception {
    for (int i = 0; i < 5; i++) {
      create("Opportunity", "[{\"Name\":\"Paged " + i + "\",\"StageName\":\"Prospecting\",\"CloseDate\":\"2030-01-01\"}]");
    }
    // a batch size of 2 (QueryOptions header) makes the stand-in answer in pages that the pager follows
    List<Map<String, Object>> all = query("queryAll", "SELECT Name FROM Opportunity WHERE Name LIKE 'Paged%' ORDER BY Name",
                                          Map.of("headers", Map.of("QueryOptions", Map.of("batchSize", 2))));
    // With a batch size of 2, the five records take three pages (2, 2 and 1). The full ordered
    // list proves that every page was read.
    assertEquals(List.of("Paged 0", "Paged 1", "Paged 2", "Paged 3", "Paged 4"),
                 all.stream().map(r -> r.get("Name")).collect(Collectors.toList()));
  }

  @Test
  void search() throws Exception {
    create("Account", "[{\"Name\":\"Searchable Widgets\"}]");
    // The lowercase term widgets finds the mixed-case name, and RETURNING Account(Name) limits the
    // returned field to Name.
    SearchResult found = (SearchResult) call("search",
        Map.of("searchString", "FIND {widgets} IN ALL FIELDS RETURNING Account(Name)"));
    assertEquals("Searchable Widgets", found.getSearchRecords().get(0).getRecord().get("Name"));
  }

  @Test
  void findDuplicatesAndByIds() throws Exception {
    // Two Contacts with the same email are created. The criteria search matches both (size 2),
    // while the search by one id matches only the other (size 1).
    String id = create("Contact", "[{\"LastName\":\"Twin\",\"Email\":\"twin@example.com\"}]");
    create("Contact", "[{\"LastName\":\"Twin\",\"Email\":\"twin@example.com\"}]");
    List<FindDuplicatesResult> byRecord = (List<FindDuplicatesResult>) call("findDuplicates",
        Map.of("type", "Contact", "criteria", "[{\"Email\":\"twin@example.com\"}]"));
    assertEquals(2, byRecord.get(0).getDuplicateResults().get(0).getMatchResults()[0].getSize());
    List<FindDuplicatesResult> byId = (List<FindDuplicatesResult>) call("findDuplicatesByIds", Map.of("ids", List.of(id)));
    assertEquals(1, byId.get(0).getDuplicateResults().get(0).getMatchResults()[0].getSize());
  }

  @Test
  void describeGlobalAndSObject() throws Exception {
    DescribeGlobalResult global = (DescribeGlobalResult) call("describeGlobal", Map.of());
    assertTrue(global.getSobjects().stream().anyMatch(s -> s.getName().equals("Lead")));
    DescribeSObjectResult contact = (DescribeSObjectResult) call("describeSobject", Map.of("type", "Contact"));
    // findFirst().get() throws if describeSobject returns no AccountId field, which fails the
    // test.
    DescribeSObjectResult.Field accountId = contact.getFields().stream().filter(f -> f.getName().equals("AccountId"))
        .findFirst().get();
    // AccountId must be described as a reference field that points at Account only.
    assertEquals(DescribeSObjectResult.Field.FieldType.REFERENCE, accountId.getType());
    assertEquals(List.of("Account"), accountId.getReferenceTo());
  }

  @Test
  void userInfoTimestampAndUpdated() throws Exception {
    assertEquals(SalesforceServer.USERNAME, ((GetUserInfoResult) call("getUserInfo", Map.of())).getUserName());
    // The server's own timestamp anchors the window, from one minute before it to five minutes
    // after, so the local clock plays no part.
    LocalDateTime timestamp = (LocalDateTime) call("getServerTimestamp", Map.of());
    String id = create("Account", "[{\"Name\":\"Recent\"}]");
    GetUpdatedResult updated = (GetUpdatedResult) call("getUpdated", Map.of("objectType", "Account",
        "startDate", timestamp.minusMinutes(1), "endDate", timestamp.plusMinutes(5)));
    assertTrue(updated.getIds().contains(id));
  }

  @Test
  void passwords() throws Exception {
    // The id of the second user, whose login name is SalesforceServer.OTHER_USERNAME.
    String other = "005000000000002AAA";
    // The main user sets the other user's password, and the next Runner logs in with it.
    call("setPassword", Map.of("userId", other, "newPassword", "changed123"));
    try (Runner asOther = new Runner(SalesforceExtension.class, properties(SalesforceServer.OTHER_USERNAME, "changed123"))) {
      // After this change, changed123 is no longer current, so the next attempt that gives it as
      // the old password must fail with INVALID_OLD_PASSWORD.
      asOther.call("changeOwnPassword", Map.of("oldPassword", "changed123", "newPassword", "again4567"));
      Exception wrongOld = assertThrows(Exception.class,
          () -> asOther.call("changeOwnPassword", Map.of("oldPassword", "changed123", "newPassword", "third8910")));
      assertTrue(wrongOld.getMessage().contains("INVALID_OLD_PASSWORD"));
    }
    // resetPassword returns a new password, and logging in with it proves that it took effect.
    ResetPasswordResult reset = (ResetPasswordResult) call("resetPassword", Map.of("userId", other));
    try (Runner asOther = new Runner(SalesforceExtension.class, properties(SalesforceServer.OTHER_USERNAME, reset.getPassword()))) {
      assertEquals(SalesforceServer.OTHER_USERNAME, ((GetUserInfoResult) asOther.call("getUserInfo", Map.of())).getUserName());
    }
  }

  @Test
  void dataSenseKeysAndTypes() throws Exception {
    // keys lists the object types that create accepts, and types gives the record type for one of
    // them.
    assertTrue(runner.keys("create").stream().map(MetadataKey::getId).collect(Collectors.toSet()).contains("Contact"));
    assertTrue(runner.types("create", Map.of("type", "Contact")).get("records").toString().contains("AccountId"));
    // values lists the fields that upsert can use as the external id for Account: exactly
    // External_Id__c and Id.
    assertEquals(Set.of("External_Id__c", "Id"), runner.values("upsert", "externalIdFieldName", Map.of("objectType", "Account"))
        .stream().map(Value::getId).collect(Collectors.toSet()));
    // an operation with a DataSense query: its entities, and the native output type of its (translated) query
    assertTrue(runner.keys("query").stream().map(MetadataKey::getId).collect(Collectors.toSet()).contains("Account"));
    // For query, the output type is derived from the translated dsql query, so the selected field
    // and the relationship both appear in it.
    String query = runner.types("query", Map.of("salesforceQuery", "dsql:SELECT LastName, Account.Name FROM Contact"))
        .get("output").toString();
    assertTrue(query.contains("LastName") && query.contains("Account"), query);
    // The output type of search is derived from the SOSL string and includes searchRecords.
    assertTrue(runner.types("search", Map.of("searchString", "FIND {x} RETURNING Contact(LastName)")).get("output")
        .toString().contains("searchRecords"));
  }

  @Test
  void queryTypeKeepsARelationshipThatStartsLikeTheAlias() throws Exception {
    // The alias a is the lowercase first letter of Account. Removing the alias prefix must leave
    // the relationship Account.Name intact.
    String type = runner.types("query", Map.of("salesforceQuery", "SELECT LastName, Account.Name FROM Contact a"))
        .get("output").toString();
    assertTrue(type.contains("Account"), type);
  }

  @Test
  void queryTypeReadsFieldsPrefixedByAnUppercaseAlias() throws Exception {
    // With the uppercase alias C, C.LastName must be read as the field LastName.
    String type = runner.types("query", Map.of("salesforceQuery", "SELECT C.LastName FROM Contact C"))
        .get("output").toString();
    assertTrue(type.contains("LastName"), type);
  }

  @Test
  void soslReturningClauseIsRead() {
    // The parser is called directly, without the runner. The field list of Account ends at WHERE,
    // and Contact, which has no list, still counts as an entity.
    List<SoslEntity> entities = new SoslQueryParser()
        .parse("FIND {acme} IN ALL FIELDS RETURNING Account(Name, Phone WHERE Name != 'x' LIMIT 5), Contact LIMIT 10")
        .getEntities();
    assertEquals(List.of("Account", "Contact"), entities.stream().map(SoslEntity::getName).collect(Collectors.toList()));
    assertEquals(List.of("Name", "Phone"), entities.get(0).getFields());
  }

  // --- rules and errors

  @Test
  void wrongPasswordIsRefused() throws Exception {
    // Runner.run opens a one-shot runner. Its login with the wrong password fails with the
    // server's invalid-credentials message.
    Exception e = assertThrows(Exception.class, () -> Runner.run(SalesforceExtension.class,
        properties(SalesforceServer.USERNAME, "wrong"), "getUserInfo", Map.of()));
    assertTrue(e.getMessage().contains("Invalid username, password"), e::getMessage);
  }

  @Test
  void failedLoginStopsThePoolExpiryThreads() throws Exception {
    // Threads taken before the failed login are excluded. Every new expiration thread must end
    // within 5000 ms of the failure.
    Set<Thread> before = poolExpiryThreads();
    assertThrows(Exception.class, () -> Runner.run(SalesforceExtension.class,
        properties(SalesforceServer.USERNAME, "wrong"), "getUserInfo", Map.of()));
    for (Thread thread : poolExpiryThreads()) {
      if (!before.contains(thread)) {
        thread.join(5000);
        assertFalse(thread.isAlive(), thread.getName());
      }
    }
  }

  static Set<Thread> poolExpiryThreads() {
    // Finds the threads by name among all live threads of the JVM.
    return Thread.getAllStackTraces().keySet().stream()
        .filter(thread -> thread.getName().contains("ConnectionPoolExpirationScheduler")).collect(Collectors.toSet());
  }

  @Test
  void malformedQueryIsInvalidInput() {
    // The misspelt SELEC makes the query fail to parse, which is reported with the type
    // INVALID_INPUT.
    Exception e = assertThrows(Exception.class, () -> query("query", "SELEC Id FROM Account", Map.of()));
    assertEquals("INVALID_INPUT", errorType(e));
  }

  @Test
  void missingIdsAreReported() throws Exception {
    // An id with no record is reported on its item as INVALID_CROSS_REFERENCE_KEY rather than
    // thrown. A retrieve with an empty id list throws INVALID_INPUT.
    BulkOperationResult<Result> deleted = (BulkOperationResult<Result>) call("delete", Map.of("ids", List.of("001000000000ZZZAAA")));
    assertFalse(deleted.isSuccessful());
    assertEquals("INVALID_CROSS_REFERENCE_KEY", deleted.getItems().get(0).getStatusCode());
    Exception none = assertThrows(Exception.class, () -> call("retrieve", Map.of("type", "Account",
        "retrieveRequest", "{\"ids\":[],\"fields\":[\"Name\"]}")));
    assertEquals("INVALID_INPUT", errorType(none));
  }

  @Test
  void requiredFieldMissingFailsOnlyThatRecord() throws Exception {
    // The second record lacks Name. The bulk result is unsuccessful, yet the first item succeeds
    // and only the second carries REQUIRED_FIELD_MISSING.
    BulkOperationResult<Result> created = (BulkOperationResult<Result>) call("create",
        Map.of("type", "Account", "records", "[{\"Name\":\"Fine\"},{\"Phone\":\"1\"}]"));
    assertFalse(created.isSuccessful());
    assertTrue(created.getItems().get(0).isSuccessful());
    assertEquals("REQUIRED_FIELD_MISSING", created.getItems().get(1).getStatusCode());
  }
}
