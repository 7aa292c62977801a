/*
 * Exercises the Dynamics 365 connector against a local DynamicsServer started once for the class.
 * Each operation runs through Runner with properties that point the connector's resource and token
 * endpoint at that server and log in with the server's own credentials. Helpers wrap createEntity,
 * retrieve and retrieveMultiple, and turn a failing operation into its Dynamics365ErrorType, so
 * most tests read as create, act, then retrieve and compare. Records stay on the shared server
 * across tests, so tests use distinct names or filter on their own values. The source tests keep a
 * Runner open and wait for emitted results.
 */
package org.mule.extension.microsoftdynamics365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;
import org.mule.extension.microsoftdynamics365.internal.extension.Dynamics365Connector;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

import dynamics.server.DynamicsServer;
import host.Runner;

class Dynamics365ConnectorTest {

  /**
   * Shared by every test except deletedObjectsOfAnEntitySetEmptyAtStart, which starts its own
   * server.
   */
  private static DynamicsServer server;

  @BeforeAll
  static void startServer() throws Exception {
    // Port 0 lets the server choose; url() then carries the real address into every property set.
    server = DynamicsServer.start(0);
  }

  @AfterAll
  static void stopServer() {
    server.close();
  }

  private static Properties props() {
    return props(server);
  }

  /**
   * Builds a user-password OAuth connection for the given server; the token endpoint is the same
   * url with /oauth2/token appended, and the extension property names the connector class.
   */
  private static Properties props(DynamicsServer server) {
    Properties props = new Properties();
    props.setProperty("extension", Dynamics365Connector.class.getName());
    props.setProperty("connection", "oauth-user-pass");
    props.setProperty("resource", server.url());
    props.setProperty("username", DynamicsServer.USERNAME);
    props.setProperty("password", DynamicsServer.PASSWORD);
    props.setProperty("clientId", DynamicsServer.CLIENT_ID);
    props.setProperty("tokenRequestEndpoint", server.url() + "/oauth2/token");
    return props;
  }

  /**
   * Always targets the shared server; tests using another server call Runner.run themselves.
   */
  private static Object run(String operation, Map<String, ?> params) throws Exception {
    return Runner.run(Dynamics365Connector.class, props(), operation, params);
  }

  /**
   * createEntity returns the new record's id as a string, in the form that retrieve, update and
   * delete take back.
   */
  private static String create(String logicalName, Map<String, Object> attributes) throws Exception {
    return (String) run("createEntity", Map.of("logicalName", logicalName, "attributes", attributes));
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> retrieve(String logicalName, String id) throws Exception {
    return (Map<String, Object>) run("retrieve", Map.of("logicalName", logicalName, "id", id));
  }

  /**
   * assertThrows fails the test if the operation succeeds; the exception's type is cast to the
   * connector's enum so tests can compare enum values.
   */
  private static Dynamics365ErrorType errorType(String operation, Map<String, ?> params) {
    ModuleException e = assertThrows(ModuleException.class, () -> run(operation, params));
    return (Dynamics365ErrorType) e.getType();
  }

  /**
   * Second precision in UTC with a literal Z; the source tests sleep over a second around it so
   * that change times fall clearly on one side of it.
   */
  private static String now() {
    return OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> query(String uri) throws Exception {
    // pageSize 2 forces paging: three matching rows need two pages, and
    // retrieveMultipleFollowsEveryPage checks that rows from both pages come back.
    return (List<Map<String, Object>>) run("retrieveMultiple", Map.of("dataQueryURL", uri, "pageSize", 2));
  }

  // ---------------------------------------------------------------- single records

  @Test
  void createThenRetrieve() throws Exception {
    String id = create("account", Map.of("name", "Contoso", "telephone1", "555-0100"));
    Map<String, Object> account = retrieve("account", id);
    assertEquals("Contoso", account.get("name"));
    // The id from create comes back under the entity's key attribute, the logical name followed by
    // "id".
    assertEquals(id, account.get("accountid"));
  }

  @Test
  void updateChangesOnlyTheGivenAttributes() throws Exception {
    String id = create("account", Map.of("name", "Old", "telephone1", "1"));
    // entityForUpdate carries the record id beside the attributes to change, and only name is
    // sent.
    run("updateEntity", Map.of("logicalName", "account", "entityForUpdate", Map.of("entityId", id, "attributes", Map.of("name", "New"))));
    Map<String, Object> account = retrieve("account", id);
    assertEquals("New", account.get("name"));
    // The untouched telephone1 shows that the update patches the record rather than replacing it.
    assertEquals("1", account.get("telephone1"));
  }

  @Test
  void deleteRemovesTheRecord() throws Exception {
    String id = create("account", Map.of("name", "Gone"));
    run("deleteEntity", Map.of("logicalName", "account", "id", id));
    assertEquals(Dynamics365ErrorType.NOT_FOUND, errorType("retrieve", Map.of("logicalName", "account", "id", id)));
  }

  // ---------------------------------------------------------------- bulk

  @Test
  @SuppressWarnings("unchecked")
  void createMultipleReportsEachItem() throws Exception {
    // continueOnError lets the second entity, whose only attribute is "bogus", fail without
    // stopping the batch; items keep input order, so the expected flags are true then false.
    BulkOperationResult<Map<String, Object>> result = (BulkOperationResult<Map<String, Object>>) run("createMultiple",
        Map.of("logicalName", "account", "entities", List.of(Map.of("name", "B1"), Map.of("bogus", "x")), "continueOnError", true));
    assertEquals(List.of(true, false), result.getItems().stream().map(BulkItem::isSuccessful).collect(Collectors.toList()));
    // A successful item's id is the created record's id; String.valueOf turns it into the form
    // retrieve takes.
    assertEquals("B1", retrieve("account", String.valueOf(result.getItems().get(0).getId())).get("name"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void updateMultipleInOneChangeset() throws Exception {
    String first = create("account", Map.of("name", "U1"));
    String second = create("account", Map.of("name", "U2"));
    // useSingleTransaction sends both updates in one changeset; reading the second record back
    // confirms the whole set was applied.
    BulkOperationResult<Map<String, Object>> result = (BulkOperationResult<Map<String, Object>>) run("updateMultiple",
        Map.of("logicalName", "account", "useSingleTransaction", true, "entities",
               List.of(Map.of("entityId", first, "attributes", Map.of("name", "U1b")),
                       Map.of("entityId", second, "attributes", Map.of("name", "U2b")))));
    assertTrue(result.isSuccessful());
    assertEquals("U2b", retrieve("account", second).get("name"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void deleteMultipleRemovesEveryRecord() throws Exception {
    String first = create("account", Map.of("name", "D1"));
    String second = create("account", Map.of("name", "D2"));
    BulkOperationResult<String> result = (BulkOperationResult<String>) run("deleteMultiple",
        Map.of("logicalName", "account", "ids", List.of(first, second)));
    assertTrue(result.isSuccessful());
    assertEquals(Dynamics365ErrorType.NOT_FOUND, errorType("retrieve", Map.of("logicalName", "account", "id", second)));
  }

  @Test
  void disassociateRemovesTheLink() throws Exception {
    String account = create("account", Map.of("name", "Parent"));
    // The @odata.bind attribute links the contact to the account through its entity-set path,
    // /accounts(id); retrieve then exposes the link as _parentcustomerid_value holding the account
    // id.
    String contact = create("contact", Map.of("lastname", "Child", "parentcustomerid_account@odata.bind", "/accounts(" + account + ")"));
    assertEquals(account, retrieve("contact", contact).get("_parentcustomerid_value"));
    // Disassociate takes the navigation property names to clear, here the same one used in the
    // bind above.
    run("disassociateEntities", Map.of("logicalName", "contact", "attributes",
                                       Map.of("entityId", contact, "attributes", List.of("parentcustomerid_account"))));
    assertNull(retrieve("contact", contact).get("_parentcustomerid_value"));
  }

  // ---------------------------------------------------------------- queries

  @Test
  void retrieveMultipleFollowsEveryPage() throws Exception {
    for (String name : List.of("Paged A", "Paged B", "Paged C")) {
      create("account", Map.of("name", name));
    }
    // With descending order and pages of two, Paged C and Paged B arrive on the first page and
    // Paged A on the second, and all three must be returned in that order.
    List<Map<String, Object>> rows = query("accounts?$select=name&$filter=startswith(name,'Paged')&$orderby=name desc");
    assertEquals(List.of("Paged C", "Paged B", "Paged A"), rows.stream().map(row -> row.get("name")).collect(Collectors.toList()));
  }

  @Test
  @SuppressWarnings("unchecked")
  void retrieveMultipleByQueryTranslatesTheQuery() throws Exception {
    create("contact", Map.of("lastname", "Queried", "emailaddress1", "q1@example.com"));
    create("contact", Map.of("lastname", "Queried", "emailaddress1", "q2@example.com"));
    List<Map<String, Object>> rows = (List<Map<String, Object>>) run("retrieveMultipleByQuery", Map.of("query",
        "dsql:SELECT emailaddress1 FROM contacts WHERE lastname = 'Queried' AND (emailaddress1 LIKE 'q' OR firstname = 'x') "
            + "ORDER BY emailaddress1 DESC LIMIT 1"));
    assertEquals(List.of("q2@example.com"), rows.stream().map(row -> row.get("emailaddress1")).collect(Collectors.toList()));
  }

  // ---------------------------------------------------------------- custom

  @Test
  @SuppressWarnings("unchecked")
  void unboundActionIsCalledByName() throws Exception {
    // Unbound action called by its name; the reply map carries the status code as a string and the
    // raw response body.
    Map<String, Object> reply = (Map<String, Object>) run("doAction", Map.of("actionName", "Greet", "parameters", Map.of("Name", "Ada")));
    assertEquals("200", reply.get("responseCode"));
    assertTrue(String.valueOf(reply.get("body")).contains("Hello, Ada"));
  }

  @Test
  void boundActionIsCalledOnTheRecord() throws Exception {
    String id = create("account", Map.of("name", "Before"));
    // The entity set and record id pick the target record, and "Rename for account" is the name
    // under which DataSense lists this bound action.
    run("doAction", Map.of("actionName", "Rename for account", "boundEntityType", "accounts", "boundEntityId", id,
                           "parameters", Map.of("NewName", "After")));
    assertEquals("After", retrieve("account", id).get("name"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void invokeSendsTheRequestAsGiven() throws Exception {
    String id = create("account", Map.of("name", "Invoked"));
    // invoke sends the relative uri, method and raw JSON body as given; 204 is the no-content
    // success status of the PATCH.
    Map<String, Object> reply = (Map<String, Object>) run("invoke", Map.of("uri", "accounts(" + id + ")", "httpMethod", "PATCH",
                                                                          "body", "{\"name\":\"Patched\"}"));
    assertEquals("204", reply.get("responseCode"));
    assertEquals("Patched", retrieve("account", id).get("name"));
  }

  // ---------------------------------------------------------------- sources

  @Test
  @SuppressWarnings("unchecked")
  void newObjectsAfterTheGivenTime() throws Exception {
    // Taken before the sleep, so the contact created afterwards is stamped at a later second.
    String since = now();
    Thread.sleep(1100);
    String id = create("contact", Map.of("lastname", "Newcomer"));
    try (Runner runner = new Runner(Dynamics365Connector.class, props())) {
      List<Result<?, ?>> results = runner.source("on-new-object", Map.of("entityType", "contact", "since", since), 1, 10000);
      assertEquals(id, ((Map<String, Object>) results.get(0).getOutput()).get("contactid"));
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  void modifiedObjectsAfterTheGivenTime() throws Exception {
    // Created before since is taken, so only the later update should make this contact count as
    // modified.
    String id = create("contact", Map.of("lastname", "Before"));
    String since = now();
    Thread.sleep(1100);
    run("updateEntity", Map.of("logicalName", "contact", "entityForUpdate", Map.of("entityId", id, "attributes", Map.of("lastname", "After"))));
    try (Runner runner = new Runner(Dynamics365Connector.class, props())) {
      List<Result<?, ?>> results = runner.source("on-modified-object", Map.of("entityType", "contact", "since", since), 1, 10000);
      assertEquals("After", ((Map<String, Object>) results.get(0).getOutput()).get("lastname"));
    }
  }

  /** Listens for the first deleted account, in the background. */
  private static CompletableFuture<List<Result<?, ?>>> deletedAccounts(Runner runner) {
    // Runs the source on another thread because it blocks until results arrive; checked exceptions
    // are wrapped so the supplier can throw them, and get() rethrows them as ExecutionException.
    return CompletableFuture.supplyAsync(() -> {
      try {
        // A 200 ms poll interval keeps polling short next to the test's 1.5 s head start.
        return runner.source("on-deleted-object-listener", Map.of("entityType", "account", "pollInterval", 200), 1, 10000);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
  }

  @Test
  @SuppressWarnings("unchecked")
  void deletedObjectsFromTheChangeTracking() throws Exception {
    String id = create("account", Map.of("name", "Doomed"));
    try (Runner runner = new Runner(Dynamics365Connector.class, props())) {
      CompletableFuture<List<Result<?, ?>>> results = deletedAccounts(runner);
      // Gives the listener time to start tracking changes before the delete happens.
      Thread.sleep(1500);
      run("deleteEntity", Map.of("logicalName", "account", "id", id));
      Map<String, Object> deleted = (Map<String, Object>) results.get().get(0).getOutput();
      // A deleted entry carries the record id under "id" and the reason "deleted", not the
      // record's attributes.
      assertEquals(id, deleted.get("id"));
      assertEquals("deleted", deleted.get("reason"));
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  void deletedObjectsOfAnEntitySetEmptyAtStart() throws Exception {
    // A fresh server, so the account set holds no records when the listener starts; a delete must
    // still be reported from that empty start.
    DynamicsServer empty = DynamicsServer.start(0);
    try (Runner runner = new Runner(Dynamics365Connector.class, props(empty))) {
      CompletableFuture<List<Result<?, ?>>> results = deletedAccounts(runner);
      Thread.sleep(1500);
      // Calls Runner.run directly with props(empty) because the run helper always targets the
      // shared server.
      String id = (String) Runner.run(Dynamics365Connector.class, props(empty), "createEntity",
                                      Map.of("logicalName", "account", "attributes", Map.of("name", "Brief")));
      Runner.run(Dynamics365Connector.class, props(empty), "deleteEntity", Map.of("logicalName", "account", "id", id));
      assertEquals(id, ((Map<String, Object>) results.get().get(0).getOutput()).get("id"));
    } finally {
      empty.close();
    }
  }

  // ---------------------------------------------------------------- DataSense, providers, errors

  @Test
  void dataSenseListsEntitiesAndActions() throws Exception {
    try (Runner runner = new Runner(Dynamics365Connector.class, props())) {
      // Keys are sorted before comparing, so the listing order does not matter.
      assertEquals(List.of("account", "contact"),
                   runner.keys("createEntity").stream().map(MetadataKey::getId).sorted().collect(Collectors.toList()));
      assertEquals(List.of("Greet", "Names", "Plan", "Related", "Rename for account"),
                   runner.keys("doAction").stream().map(MetadataKey::getId).sorted().collect(Collectors.toList()));
      // the entities whose changes are tracked
      assertEquals(List.of("account", "contact"), runner.keys("on-deleted-object-listener").stream()
          .map(MetadataKey::getId).sorted().collect(Collectors.toList()));
    }
  }

  @Test
  void dataSenseOfAnActionReturningAPrimitiveIsItsSimpleType() throws Exception {
    try (Runner runner = new Runner(Dynamics365Connector.class, props())) {
      // An action returning a single primitive shows that simple type as its output, and a bound
      // action returning an entity shows that entity.
      assertEquals("{Edm.String}", runner.types("doAction", Map.of("actionName", "Greet")).get("output").toString());
      assertEquals("{account}", runner.types("doAction", Map.of("actionName", "Rename for account")).get("output").toString());
    }
  }

  @Test
  void dataSenseOfAnActionReturningPrimitivesIsAList() throws Exception {
    try (Runner runner = new Runner(Dynamics365Connector.class, props())) {
      ObjectType output = (ObjectType) runner.types("doAction", Map.of("actionName", "Names")).get("output");
      // A collection of primitives becomes an object holding one array field named after the
      // element type.
      assertTrue(output.getFieldByName("Edm.String").get().getValue() instanceof ArrayType);
    }
  }

  @Test
  void dataSenseOfAnActionReturningEntitiesIsAListOfTheEntity() throws Exception {
    try (Runner runner = new Runner(Dynamics365Connector.class, props())) {
      ObjectType output = (ObjectType) runner.types("doAction", Map.of("actionName", "Related")).get("output");
      // A collection of entities becomes an object holding one field named after the entity, with
      // the entity's full field set.
      assertEquals("{accountid, createdon, modifiedon, name, telephone1, revenue, numberofemployees}",
                   output.getFieldByName("account").get().getValue().toString());
    }
  }

  @Test
  void dataSenseOfAnActionWithoutReturnTypeIsAFieldNamedAfterIt() throws Exception {
    try (Runner runner = new Runner(Dynamics365Connector.class, props())) {
      // Without a return type, the output is an object with one field named after the action.
      assertEquals("{Plan}", runner.types("doAction", Map.of("actionName", "Plan")).get("output").toString());
    }
  }

  @Test
  void dataSenseOfComplexTypesReferringToEachOtherEnds() throws Exception {
    try (Runner runner = new Runner(Dynamics365Connector.class, props())) {
      ObjectType input = (ObjectType) runner.types("doAction", Map.of("actionName", "Plan")).get("parameters");
      // Route's type refers onward through Next, and the expected field set shows that type
      // building stops instead of expanding the cycle.
      assertEquals("{Next}", input.getFieldByName("Route").get().getValue().toString());
    }
  }

  @Test
  void dataSenseOfARetrievedRecordHasItsReadOnlyFields() throws Exception {
    try (Runner runner = new Runner(Dynamics365Connector.class, props())) {
      // The record type includes server-set fields such as accountid, createdon and modifiedon,
      // not only the writable ones.
      assertEquals("{accountid, createdon, modifiedon, name, telephone1, revenue, numberofemployees}",
                   runner.types("retrieve", Map.of("logicalName", "account")).get("output").toString());
    }
  }

  @Test
  void oauthProvidersUseTheGrantedToken() throws Exception {
    // Both token-based providers get the server's fixed access token directly instead of logging
    // in, with endpoint and resource both pointing at the shared server.
    for (String provider : List.of("OAuthConnectionProvider", "oauth-client-credentials")) {
      Properties props = new Properties();
      props.setProperty("extension", Dynamics365Connector.class.getName());
      props.setProperty("connection", provider);
      props.setProperty("endpoint", server.url());
      props.setProperty("resource", server.url());
      props.setProperty("accessToken", DynamicsServer.TOKEN);
      String id = (String) Runner.run(Dynamics365Connector.class, props, "createEntity",
                                      Map.of("logicalName", "account", "attributes", Map.of("name", provider)));
      // Reads the record back through the default user-password connection, showing that both
      // connections reach the same data.
      assertEquals(provider, retrieve("account", id).get("name"));
    }
  }

  @Test
  void wrongPasswordFailsTheConnection() {
    Properties props = props();
    // Only the password changes, so the failure is the login, and it surfaces as
    // ConnectionException rather than ModuleException.
    props.setProperty("password", "wrong");
    assertThrows(ConnectionException.class,
                 () -> Runner.run(Dynamics365Connector.class, props, "retrieve", Map.of("logicalName", "account", "id", "x")));
  }

  @Test
  void refusedRequestsGiveTheirErrorTypes() {
    // A well-formed id, so unlike "not-a-guid" below it is expected to give NOT_FOUND rather than
    // OPERATION_FAILED.
    String missing = "00000000-0000-0000-0000-000000000001";
    assertEquals(Dynamics365ErrorType.NOT_FOUND, errorType("retrieve", Map.of("logicalName", "account", "id", missing)));
    // An unknown logical name is also reported as NOT_FOUND.
    assertEquals(Dynamics365ErrorType.NOT_FOUND, errorType("createEntity", Map.of("logicalName", "nothing", "attributes", Map.of())));
    assertEquals(Dynamics365ErrorType.OPERATION_FAILED, errorType("retrieve", Map.of("logicalName", "account", "id", "not-a-guid")));
    // A bound action call with the name "Rename", no boundEntityId and no parameters is expected
    // to fail as OPERATION_FAILED.
    assertEquals(Dynamics365ErrorType.OPERATION_FAILED,
                 errorType("doAction", Map.of("actionName", "Rename", "boundEntityType", "accounts")));
    // Only pageSize is out of line here, since dataQueryURL is a plain entity set, so the page
    // size alone triggers the error.
    assertEquals(Dynamics365ErrorType.INVALID_PAGE_SIZE,
                 errorType("retrieveMultiple", Map.of("dataQueryURL", "accounts", "pageSize", 5001)));
  }
}
