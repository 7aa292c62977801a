/*
 * Runs the connector end to end against one VaultServer, which is started for the whole class on a
 * free port and closed after it. Each test opens a Runner configured from example.properties and
 * aimed at that server. Helpers turn operation results into JSON: a list of paged Results becomes
 * a JSONArray of records, and a single Result becomes an object or an array. Other helpers turn
 * failures into the VeevaVaultError type of the ModuleException. Because the server is shared,
 * state one test changes, such as expired sessions, the daily count or created records, is what
 * later tests see.
 */
package org.mule.extension.veevavault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import host.Runner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.mule.extension.veevavault.internal.VeevaVaultExtension;
import org.mule.extension.veevavault.internal.error.VeevaVaultError;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import vault.server.VaultServer;

/** Runs the connector against the Vault stand-in, started in-process on a free port. */
class VeevaVaultTest {

  /**
   * Shared by every test and read by config() for its port; created once in start() and closed in
   * stop().
   */
  private static VaultServer server;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the server take any free port, which getPort() then reports.
    server = new VaultServer(0, "admin@vault.local", "secret");
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  /**
   * Overrides come as name, value pairs applied after the file is loaded, so config("password",
   * "wrong") replaces the file's password. An odd count throws ArrayIndexOutOfBoundsException on
   * the last name.
   */
  private static Properties config(String... overrides) throws Exception {
    Properties properties = Runner.load(Path.of("example.properties"));
    properties.setProperty("vaultURL", "http://127.0.0.1:" + server.getPort());
    for (int i = 0; i < overrides.length; i += 2) {
      properties.setProperty(overrides[i], overrides[i + 1]);
    }
    return properties;
  }

  /**
   * Uses the same pair layout as config, so params("objectName", "study__v") gives
   * {objectName=study__v}. A key that is not a String throws ClassCastException, and a repeated
   * key keeps its last value.
   */
  private static Map<String, Object> params(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  private static String text(Object output) throws Exception {
    // Streams are read to the end and decoded with the platform charset; any other output goes
    // through String.valueOf, so null becomes the text null.
    return output instanceof InputStream ? new String(((InputStream) output).readAllBytes()) : String.valueOf(output);
  }

  /** Calls an operation; the JSON of its result, or of each record of its pages as an array. */
  private static Object call(Runner runner, String operation, Object... pairs) throws Exception {
    // A List here means the operation paged its results, and each element is a Result whose output
    // is one record's JSON.
    Object output = runner.detach(runner.call(operation, params(pairs)));
    if (output instanceof List) {
      JSONArray records = new JSONArray();
      for (Object record : (List<?>) output) {
        records.put(new JSONObject(text(((Result<?, ?>) record).getOutput())));
      }
      return records;
    }
    Object value = ((Result<?, ?>) output).getOutput();
    // Outputs that are neither text nor a stream, such as a Map, go through JSONObject.wrap, which
    // gives a JSONArray for a collection and a JSONObject for a map.
    if (!(value instanceof String || value instanceof InputStream)) {
      return JSONObject.wrap(value);
    }
    String json = text(value);
    // Leading whitespace is ignored when choosing; text starting with [ becomes a JSONArray, and
    // anything else a JSONObject, which throws if the text is not an object.
    return json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json);
  }

  /**
   * Gives the error type of the ModuleException the call must throw. assertThrows fails the test
   * if nothing or another exception is thrown, and the cast expects a VeevaVaultError.
   */
  private static VeevaVaultError error(Runner runner, String operation, Object... pairs) {
    return (VeevaVaultError) assertThrows(ModuleException.class, () -> call(runner, operation, pairs)).getType();
  }

  private static List<String> names(JSONArray records) {
    // Each record must be a JSON object; a record without name__v shows as the text null.
    return records.toList().stream().map(r -> String.valueOf(((Map<?, ?>) r).get("name__v"))).collect(Collectors.toList());
  }

  @Test
  void objectRecordsAreCreatedReadInPagesUpdatedAndDeleted() throws Exception {
    try (Runner runner = new Runner(VeevaVaultExtension.class, config())) {
      // The first CSV name is quoted around a comma, so the names check below also shows that
      // "Study, A" stays one field.
      JSONObject created = (JSONObject) call(runner, "createObjectRecords", "objectName", "study__v", "metadataFormat", "CSV",
                                            "metadata", "name__v,phase__v\n\"Study, A\",Phase 1\nStudy B,Phase 3\n");
      // The new record's id sits at data[0].data.id of the response.
      String id = created.getJSONArray("data").getJSONObject(0).getJSONObject("data").getString("id");
      // fetchSize 1 asks for one record per page, so the three names come from a list of pages
      // that call() joins into one array.
      JSONArray studies = (JSONArray) call(runner, "getObjectRecords", "vaultObject", "study__v", "fetchSize", "1",
                                           "objectFields", List.of("id", "name__v"));
      // CHOL-01 is already on the server, ahead of the two records just created.
      assertEquals(List.of("CHOL-01", "Study, A", "Study B"), names(studies));
      // Each record holds only the two requested fields, id and name__v.
      assertEquals(2, studies.getJSONObject(0).length());
      // The second entry's id x matches no record, so its entry in the response must report
      // FAILURE.
      JSONObject updated = (JSONObject) call(runner, "updateObjectRecords", "objectName", "study__v", "metadataFormat", "JSON",
                                            "metadata", "[{\"id\":\"" + id + "\",\"phase__v\":\"Phase 2\"},{\"id\":\"x\"}]");
      assertEquals("FAILURE", updated.getJSONArray("data").getJSONObject(1).getString("responseStatus"));
      JSONArray phase2 = (JSONArray) call(runner, "getObjectRecords", "vaultObject", "study__v", "whereClause",
                                          "phase__v = 'Phase 2'");
      // Only CHOL-01 and the updated record match the phase filter, which shows the update landed.
      assertEquals(List.of("CHOL-01", "Study, A"), names(phase2));
      call(runner, "deleteObjectRecords", "objectName", "study__v", "metadataFormat", "JSON", "metadata",
           "[{\"id\":\"" + id + "\"}]");
      // After the delete the updated record is gone and CHOL-01 and Study B remain.
      assertEquals(List.of("CHOL-01", "Study B"), names((JSONArray) call(runner, "getObjectRecords", "vaultObject", "study__v")));
    }
  }

  @Test
  void documentsAreCreatedUpdatedReadExportedAndDeleted() throws Exception {
    try (Runner runner = new Runner(VeevaVaultExtension.class, config())) {
      JSONObject created = (JSONObject) call(runner, "createDocuments", "metadataFormat", "JSON", "metadata",
                                            "[{\"name__v\":\"Test Doc\",\"type__v\":\"reference_document__c\"}]");
      // The created document's id is a number at data[0].id and is reused as an int below.
      int id = created.getJSONArray("data").getJSONObject(0).getInt("id");
      call(runner, "updateDocuments", "metadataFormat", "CSV", "metadata", "id,title__v\n" + id + ",Tested\n");
      // The id filter and the two requested properties must give exactly one record, whose map has
      // just id, as an Integer, and the CSV-updated title.
      JSONArray found = (JSONArray) call(runner, "getDocuments", "type", "reference_document__c", "documentProperties",
                                         List.of("id", "title__v"), "whereClause", "id = " + id);
      assertEquals(1, found.length());
      assertEquals(Map.of("id", id, "title__v", "Tested"), found.getJSONObject(0).toMap());
      // pollingInterval 1 keeps the waits between status checks of the export job short;
      // data.status holds the job's outcome.
      JSONObject export = (JSONObject) call(runner, "exportDocuments", "metadataFormat", "JSON", "metadata",
                                           "[{\"id\":\"" + id + "\"}]", "pollingInterval", "1");
      assertEquals("SUCCESS", export.getJSONObject("data").getString("status"));
      call(runner, "deleteDocuments", "metadataFormat", "JSON", "metadata", "[{\"id\":\"" + id + "\"}]");
      // With no type given, the where clause alone must find nothing once the document is deleted.
      assertEquals(0, ((JSONArray) call(runner, "getDocuments", "whereClause", "id = " + id)).length());
    }
  }

  @Test
  void anExportRepeatedWithANewSessionStillSendsItsCsvBody() throws Exception {
    try (Runner runner = new Runner(VeevaVaultExtension.class, config())) {
      // Opening the connection first creates a session, which expireSessions then invalidates. The
      // CSV export must still reach SUCCESS on a request sent after that session is lost.
      runner.connection();
      server.expireSessions();
      JSONObject export = (JSONObject) call(runner, "exportDocuments", "metadataFormat", "CSV", "metadata", "id\n1\n",
                                           "pollingInterval", "1");
      assertEquals("SUCCESS", export.getJSONObject("data").getString("status"));
    }
  }

  /**
   * The timeout fails the test instead of letting a polling loop that never ends block the run.
   */
  @Test
  @Timeout(30)
  void anExportJobThatEndsWithErrorsGivesAnError() throws Exception {
    try (Runner runner = new Runner(VeevaVaultExtension.class, config())) {
      // For document 2 with renditions the export job ends with errors, which the operation must
      // report as EXECUTION.
      assertEquals(VeevaVaultError.EXECUTION, error(runner, "exportDocuments", "metadataFormat", "JSON", "metadata",
                                                    "[{\"id\":\"2\"}]", "renditions", "true", "pollingInterval", "1"));
    }
  }

  @Test
  void documentTypesWithASubtypeButNoTypeListAllProperties() throws Exception {
    try (Runner runner = new Runner(VeevaVaultExtension.class, config())) {
      // The output type for getDocuments with only a subtype must still list document properties
      // such as name__v.
      assertTrue(runner.types("getDocuments", params("subtype", "x")).get("output").toString().contains("name__v"));
    }
  }

  @Test
  void renditionsAreAddedListedAndDeleted() throws Exception {
    try (Runner runner = new Runner(VeevaVaultExtension.class, config())) {
      call(runner, "createDocumentRenditions", "metadataFormat", "CSV", "metadata",
           "id,rendition_type__v,file\n1,viewable_rendition__v,/ftp/v.pdf\n");
      // The metadata names the document as JSON, and the renditionTypes array lists the renditions
      // it has.
      JSONObject listed = (JSONObject) call(runner, "getDocumentRenditionsTypes", "metadata", "{\"documentId\":\"1\"}");
      assertEquals("[\"viewable_rendition__v\"]", listed.getJSONArray("renditionTypes").toString());
      call(runner, "deleteDocumentRenditions", "metadataFormat", "JSON", "metadata",
           "[{\"id\":\"1\",\"rendition_type__v\":\"viewable_rendition__v\"}]");
      // After the delete the array is present but empty.
      assertEquals(0, ((JSONObject) call(runner, "getDocumentRenditionsTypes", "metadata", "{\"documentId\":\"1\"}"))
          .getJSONArray("renditionTypes").length());
    }
  }

  @Test
  void queriesPicklistsAndAuditTrails() throws Exception {
    try (Runner runner = new Runner(VeevaVaultExtension.class, config())) {
      // :n is bound from inputParameters, and fetchSize 1 pages the result.
      JSONArray products = (JSONArray) call(runner, "query", "vql", "SELECT id, name__v FROM product__v WHERE name__v = :n",
                                            "inputParameters", Map.of("n", "Nyaxa"), "fetchSize", "1");
      assertEquals(List.of("Nyaxa"), names(products));
      // With a picklist name the output is an array of name and label maps in this order. Without
      // one it is an object whose picklists array has two entries.
      assertEquals(List.of(Map.of("name", "red__c", "label", "Red"), Map.of("name", "green__c", "label", "Green")),
                   ((JSONArray) call(runner, "getPicklists", "picklistName", "color__c")).toList());
      assertEquals(2, ((JSONObject) call(runner, "getPicklists")).getJSONArray("picklists").length());
      JSONArray logins = (JSONArray) call(runner, "getAuditDetails", "auditType", "login_audit_trail", "fetchSize", "1");
      // Only at least one entry is required, and the first must be a Login action.
      assertTrue(logins.length() >= 1);
      assertEquals("Login", logins.getJSONObject(0).getString("action"));
    }
  }

  @Test
  void queryParametersWhoseNamesShareAPrefixAreEachPutIn() throws Exception {
    // The LinkedHashMap puts name before name_status. If :name were replaced as plain text first,
    // :name_status would become 'Nyaxa'_status. Both bindings must be replaced whole for Nyaxa to
    // come back.
    Map<String, Object> parameters = new LinkedHashMap<>();
    parameters.put("name", "Nyaxa");
    parameters.put("name_status", "active__v");
    try (Runner runner = new Runner(VeevaVaultExtension.class, config())) {
      assertEquals(List.of("Nyaxa"), names((JSONArray) call(runner, "query", "vql",
          "SELECT id, name__v FROM product__v WHERE name__v = :name AND status__v = :name_status", "inputParameters", parameters)));
    }
  }

  @Test
  void metadataKeysAndTypesComeFromTheVault() throws Exception {
    try (Runner runner = new Runner(VeevaVaultExtension.class, config())) {
      // Keys for createObjectRecords are the vault's object names; they are sorted because their
      // order is not checked.
      assertEquals(List.of("product__v", "study__v"),
                   runner.keys("createObjectRecords").stream().map(MetadataKey::getId).sorted().collect(Collectors.toList()));
      // The query's output type lists the selected fields in the order the VQL gives them.
      assertEquals("{name__v, id}", runner.types("query", params("vql", "SELECT name__v, id FROM product__v")).get("output")
          .toString());
      // The input type for an object's records includes that object's fields, such as
      // generic_name__v for product__v.
      assertTrue(runner.types("createObjectRecords", params("objectName", "product__v")).get("metadata").toString()
          .contains("generic_name__v"));
    }
  }

  @Test
  void vaultErrorsAndSessionsBehaveAsTheCodeSays() throws Exception {
    try (Runner runner = new Runner(VeevaVaultExtension.class, config("password", "wrong"))) {
      // A wrong password must fail when the connection is opened, before any operation runs.
      assertEquals(VeevaVaultError.USERNAME_OR_PASSWORD_INCORRECT,
                   assertThrows(ModuleException.class, runner::connection).getType());
    }
    try (Runner runner = new Runner(VeevaVaultExtension.class, config())) {
      // A VQL query on an unknown object must give INVALID_DATA.
      assertEquals(VeevaVaultError.INVALID_DATA, error(runner, "query", "vql", "SELECT id FROM unknown__v"));
      // Expiring sessions with this runner still open means the next call succeeds only if the
      // connector logs in again by itself.
      server.expireSessions();
      assertEquals(2, ((JSONObject) call(runner, "getPicklists")).getJSONArray("picklists").length());
      server.setDailyLimitRemaining(50);
      try {
        // With the server's remaining daily count at 50, the next call must fail with
        // API_LIMIT_EXCEEDED.
        assertEquals(VeevaVaultError.API_LIMIT_EXCEEDED, error(runner, "getPicklists", "picklistName", "color__c"));
      } finally {
        // Sets the count back to 100000 even if the assertion fails, since the other tests share
        // this server.
        server.setDailyLimitRemaining(100000);
      }
    }
  }
}
