/*
 * Drives the connector's Bulk API v1 and v2 operations end to end. Each test calls operations by
 * name through one shared Runner, whose url property points at a SalesforceServer started for this
 * class, and asserts on the outputs or on the error types thrown. The v1 tests create a job, add a
 * batch, read the batch state and results, then close and abort the job. The v2 tests create a
 * job, poll its state until processing moves on, then read results, list, delete or abort. The
 * server and runner are shared by every test, so records one test inserts stay visible later,
 * which is why most queries filter by an AccountNumber of their own.
 */
package org.mule.extension.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.BulkJobState;
import org.mule.extension.salesforce.api.bulk.BulkJobV2Result;
import org.mule.extension.salesforce.api.bulk.JobFailedRecordResults;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.bulk.JobSuccessfulRecordResult;
import org.mule.extension.salesforce.api.bulk.QueryJobInfo;
import org.mule.extension.salesforce.api.bulk.QueryJobState;
import org.mule.extension.salesforce.api.bulk.QueryJobsInfoResult;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.internal.extension.SalesforceExtension;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.extension.api.exception.ModuleException;

import host.Runner;
import sfserver.SalesforceServer;

/** The Bulk API v1 and v2 jobs of the connector, run through the runner against the stand-in server. */
class BulkTest {

  /**
   * Started once in start() and closed in stop(). The url handed to the runner is built from its
   * baseUrl(), so it must start before the runner is created.
   */
  private static SalesforceServer server;
  private static Runner runner;

  @BeforeAll
  static void start() throws Exception {
    // Set before SalesforceServer.start so it is in place when the server starts.
    // ingestJobWithResults expects a new v2 job to still read UploadComplete, while completed()
    // gives up after 50 reads 100 ms apart, about 5 s. The delay must therefore stay well under
    // that.
    System.setProperty("sfserver.bulkDelayMillis", "200");
    server = SalesforceServer.start(0);
    // Takes the example properties, resolved against the working directory, and overrides only url
    // so the connector talks to this server.
    Properties properties = Runner.load(Path.of("example.properties"));
    properties.setProperty("url", server.baseUrl() + "/services/Soap/u/48.0");
    runner = new Runner(SalesforceExtension.class, properties);
  }

  @AfterAll
  static void stop() {
    runner.close();
    server.close();
  }

  /**
   * Every operation in this class goes through here. Exceptions from runner.call propagate
   * unchanged, which the error tests rely on when errorType casts them to ModuleException.
   */
  private static Object call(String operation, Map<String, ?> parameters) throws Exception {
    return runner.detach(runner.call(operation, parameters));
  }

  /**
   * Unwraps an extension Result to its output and passes any other value through. The generic cast
   * is unchecked, so a wrong expected type only fails with ClassCastException where the caller
   * uses the value, for example when it is assigned to a JobInfo.
   */
  private static <T> T output(String operation, Map<String, ?> parameters) throws Exception {
    Object result = call(operation, parameters);
    return (T) (result instanceof org.mule.runtime.extension.api.runtime.operation.Result
        ? ((org.mule.runtime.extension.api.runtime.operation.Result<?, ?>) result).getOutput()
        : result);
  }

  /**
   * Reads the whole stream and decodes it as UTF-8. The argument must be an InputStream, or the
   * cast fails.
   */
  private static String text(Object stream) throws Exception {
    return new String(((InputStream) stream).readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * Valid only for a ModuleException; any other exception fails the cast and so fails the test.
   * The tests compare the toString form of the type with names such as INVALID_INPUT and
   * NOT_FOUND.
   */
  private static String errorType(Exception e) {
    return ((ModuleException) e).getType().toString();
  }

  /**
   * Builds the minimal batchToRetrieve JSON, carrying only the batch id and its job id. For
   * example, batch B1 of job J1 gives {"id":"B1","jobId":"J1"}.
   */
  private static String batch(BatchInfo batch) {
    return "{\"id\":\"" + batch.getId() + "\",\"jobId\":\"" + batch.getJobId() + "\"}";
  }

  /** Reads a v2 job's state until it has left UploadComplete (the stand-in processes a job a moment after its upload). */
  private static BulkJobState completed(String id) throws Exception {
    // Reads at most 50 times, 100 ms apart, and returns the first state other than UploadComplete.
    // That makes Aborted a valid return as well as JobComplete.
    for (int i = 0; i < 50; i++) {
      BulkJobState state = output("getJobStateBulkApiV2", Map.of("id", id));
      if (!"UploadComplete".equals(state.getState())) {
        return state;
      }
      Thread.sleep(100);
    }
    // Reached only when all 50 reads still said UploadComplete.
    throw new AssertionError("job " + id + " was not processed");
  }

  // --- Bulk API v1

  @Test
  void jobWithBatchOfRecords() throws Exception {
    JobInfo job = output("createJob", Map.of("operation", "insert", "type", "Account"));
    assertEquals("Open", job.getState());
    // createBatch takes the job as JSON text; here that is just the job id and the XML content
    // type.
    String jobInfo = "{\"id\":\"" + job.getId() + "\",\"contentType\":\"XML\"}";
    // Two records: the first has a Name and the second only a Phone. The results below therefore
    // expect one success and one REQUIRED_FIELD_MISSING.
    BatchInfo batch = output("createBatch", Map.of("jobInfoBatch", jobInfo,
        "objects", "[{\"Name\":\"Bulk One\"},{\"Phone\":\"555\"}]"));
    // There is no polling here, so the batch must already be Completed on its first read.
    assertEquals("Completed", ((BatchInfo) output("batchInfo", Map.of("batchToRetrieve", batch(batch)))).getState());
    assertEquals(List.of(batch.getId()), ((List<BatchInfo>) output("batchInfoList", Map.of("jobId", job.getId()))).stream()
        .map(BatchInfo::getId).collect(Collectors.toList()));

    // Items are checked by position: item 0 is the Bulk One record and item 1 is the record
    // without a Name.
    BulkOperationResult<Result> results = output("batchResult", Map.of("batchToRetrieve", batch(batch)));
    assertTrue(results.getItems().get(0).isSuccessful());
    assertEquals("REQUIRED_FIELD_MISSING", results.getItems().get(1).getStatusCode());
    // The stream form of the same results is raw XML text, checked only for a failed entry.
    assertTrue(text(output("batchResultStream", Map.of("batchToRetrieve", batch(batch)))).contains("<success>false</success>"));

    JobInfo info = output("jobInfo", Map.of("jobId", job.getId()));
    // The count of 2 includes the failed record, so processed counts failures as well as
    // successes.
    assertEquals(2, info.getNumberRecordsProcessed());
    // closeJob and then abortJob on the same job: aborting a Closed job is expected to succeed and
    // report Aborted.
    assertEquals("Closed", ((JobInfo) output("closeJob", Map.of("jobId", job.getId()))).getState());
    assertEquals("Aborted", ((JobInfo) output("abortJob", Map.of("jobId", job.getId()))).getState());
  }

  @Test
  void queryJobAndCsvStream() throws Exception {
    // A CSV insert job loads the row that the query job below reads back. The content type goes in
    // the createJobRequest JSON.
    JobInfo insert = output("createJob", Map.of("operation", "insert", "type", "Account", "createJobRequest", "{\"contentType\":\"CSV\"}"));
    // The batch body is a raw CSV stream, a header line and one data row, so one record is
    // processed.
    BatchInfo loaded = output("createBatchStream", Map.of("jobInfoBatchStream", "{\"id\":\"" + insert.getId() + "\",\"contentType\":\"CSV\"}",
        "stream", new ByteArrayInputStream("Name,AccountNumber\nQueried,Q-1\n".getBytes(StandardCharsets.UTF_8))));
    assertEquals(1, loaded.getNumberRecordsProcessed());

    // The query job is another createJob, with operation query. Its batch carries the SOQL instead
    // of records.
    JobInfo job = output("createJob", Map.of("operation", "query", "type", "Account", "createJobRequest", "{\"contentType\":\"CSV\"}"));
    BatchInfo batch = output("createBatchForQuery", Map.of("jobInfoBatchForQuery", "{\"id\":\"" + job.getId() + "\",\"contentType\":\"CSV\"}",
        "batchQuery", "SELECT Name, AccountNumber FROM Account WHERE AccountNumber = 'Q-1'"));
    List<String> resultIds = output("queryResultList", Map.of("batchToRetrieve", batch(batch)));
    assertEquals(1, resultIds.size());
    // Results come back with every header and value in double quotes and a newline after each
    // line, unlike the unquoted CSV that was loaded.
    String expected = "\"Name\",\"AccountNumber\"\n\"Queried\",\"Q-1\"\n";
    assertEquals(expected, text(output("queryResultStream", Map.of("batchToRetrieve", batch(batch)))));
    // Reading by the single result id must give the same text as the whole result stream.
    assertEquals(expected, text(output("queryResultStreamById", Map.of("batchToRetrieve", batch(batch), "resultId", resultIds.get(0)))));
  }

  @Test
  void csvBatchKeepsValueWithComma() throws Exception {
    JobInfo job = output("createJob", Map.of("operation", "insert", "type", "Account", "createJobRequest", "{\"contentType\":\"CSV\"}"));
    // The comma inside Acme, Inc. must survive the trip from the JSON objects into a CSV batch.
    // The test reads it back through an ordinary SOQL query.
    BatchInfo batch = output("createBatch", Map.of("jobInfoBatch", "{\"id\":\"" + job.getId() + "\",\"contentType\":\"CSV\"}",
        "objects", "[{\"Name\":\"Acme, Inc.\",\"AccountNumber\":\"CSV-1\"}]"));
    assertEquals(1, ((BatchInfo) output("batchInfo", Map.of("batchToRetrieve", batch(batch)))).getNumberRecordsProcessed());
    List<Map<String, Object>> found = output("query", Map.of("salesforceQuery", "SELECT Name FROM Account WHERE AccountNumber = 'CSV-1'"));
    assertEquals("Acme, Inc.", found.get(0).get("Name"));
  }

  @Test
  void csvBatchWritesEachValueUnderItsColumn() throws Exception {
    JobInfo job = output("createJob", Map.of("operation", "insert", "type", "Account", "createJobRequest", "{\"contentType\":\"CSV\"}"));
    // The second object lists its keys in the opposite order. If columns followed each object's
    // own key order, Order B would land under AccountNumber; querying ORD-2 catches that.
    output("createBatch", Map.of("jobInfoBatch", "{\"id\":\"" + job.getId() + "\",\"contentType\":\"CSV\"}",
        "objects", "[{\"Name\":\"Order A\",\"AccountNumber\":\"ORD-1\"},{\"AccountNumber\":\"ORD-2\",\"Name\":\"Order B\"}]"));
    List<Map<String, Object>> found = output("query", Map.of("salesforceQuery", "SELECT Name FROM Account WHERE AccountNumber = 'ORD-2'"));
    assertEquals("Order B", found.get(0).get("Name"));
  }

  @Test
  void csvBatchLeavesNullValueEmpty() throws Exception {
    JobInfo job = output("createJob", Map.of("operation", "insert", "type", "Account", "createJobRequest", "{\"contentType\":\"CSV\"}"));
    // Phone is JSON null, and the query must return null for it, not a text value.
    output("createBatch", Map.of("jobInfoBatch", "{\"id\":\"" + job.getId() + "\",\"contentType\":\"CSV\"}",
        "objects", "[{\"Name\":\"No Phone\",\"Phone\":null,\"AccountNumber\":\"NUL-1\"}]"));
    List<Map<String, Object>> found = output("query", Map.of("salesforceQuery", "SELECT Phone FROM Account WHERE AccountNumber = 'NUL-1'"));
    assertNull(found.get(0).get("Phone"));
  }

  @Test
  void unknownJobAndClosedJobAreInvalidInput() throws Exception {
    // An unknown job id maps to INVALID_INPUT, unlike the v2 tests below where a deleted job is
    // NOT_FOUND. The message keeps the InvalidJob code.
    Exception unknown = assertThrows(Exception.class, () -> call("jobInfo", Map.of("jobId", "750000000000999AAA")));
    assertEquals("INVALID_INPUT", errorType(unknown));
    assertTrue(unknown.getMessage().contains("InvalidJob"));

    JobInfo job = output("createJob", Map.of("operation", "insert", "type", "Account"));
    call("closeJob", Map.of("jobId", job.getId()));
    // Adding a batch after closeJob must fail with InvalidJobState in the message. The job JSON
    // here has no contentType.
    Exception closed = assertThrows(Exception.class, () -> call("createBatch", Map.of("jobInfoBatch", "{\"id\":\"" + job.getId() + "\"}",
        "objects", "[{\"Name\":\"Late\"}]")));
    assertEquals("INVALID_INPUT", errorType(closed));
    assertTrue(closed.getMessage().contains("InvalidJobState"));
  }

  @Test
  void blankJobIdIsRejectedBeforeAnyRequest() {
    // A job id of one space counts as blank and fails with INVALID_INPUT.
    Exception blank = assertThrows(Exception.class, () -> call("closeJob", Map.of("jobId", " ")));
    assertEquals("INVALID_INPUT", errorType(blank));
  }

  // --- Bulk API v2 ingest

  @Test
  void ingestJobWithResults() throws Exception {
    // Pipe-delimited input, matching columnDelimiter PIPE. The first row has Name Ingested; the
    // second has an empty Name and Phone 2, so one record succeeds and one fails.
    BulkJobState created = output("createJobBulkApiV2", Map.of("objectType", "Account", "operation", "insert",
        "sObjects", new ByteArrayInputStream("Name|Phone\nIngested|1\n|2\n".getBytes(StandardCharsets.UTF_8)), "columnDelimiter", "PIPE"));
    // The create call returns once the upload is complete, and processing happens later, hence
    // completed().
    assertEquals("UploadComplete", created.getState());
    BulkJobState done = completed(created.getId());
    assertEquals("JobComplete", done.getState());
    assertEquals(1, done.getNumberRecordsFailed());

    List<JobSuccessfulRecordResult> successful = output("retrieveJobSuccessfulResultsBulkV2", Map.of("id", created.getId()));
    assertEquals(1, successful.size());
    assertTrue(successful.get(0).getId().startsWith("001"));
    List<JobFailedRecordResults> failed = output("retrieveJobFailedResultsBulkV2", Map.of("id", created.getId()));
    // The failure message starts with the same error code v1 reports for a missing Name.
    assertTrue(failed.get(0).getErrorMessage().startsWith("REQUIRED_FIELD_MISSING"));

    List<BulkJobV2Result> all = output("getAllJobsBulkApiV2", Map.of());
    assertTrue(all.stream().anyMatch(job -> job.getId().equals(created.getId())));

    // Deletion returns the plain string Deleted, not a job state. Afterwards the same id reads as
    // NOT_FOUND.
    assertEquals("Deleted", output("deleteJobBulkApiV2", Map.of("id", created.getId())));
    Exception gone = assertThrows(Exception.class, () -> call("getJobStateBulkApiV2", Map.of("id", created.getId())));
    assertEquals("NOT_FOUND", errorType(gone));
  }

  @Test
  void abortIngestJob() throws Exception {
    // There is no columnDelimiter here; with a single column the delimiter never comes into play.
    BulkJobState created = output("createJobBulkApiV2", Map.of("objectType", "Account", "operation", "insert",
        "sObjects", new ByteArrayInputStream("Name\nAborted\n".getBytes(StandardCharsets.UTF_8))));
    // Aborted straight after creation, before processing. The later state read must still say
    // Aborted, so processing does not overwrite an abort; completed() returns at once because the
    // state is no longer UploadComplete.
    assertEquals("Aborted", ((BulkJobState) output("abortJobBulkApiV2", Map.of("id", created.getId()))).getState());
    assertEquals("Aborted", completed(created.getId()).getState());
  }

  // --- Bulk API v2 query

  @Test
  void queryJobPagedByLocator() throws Exception {
    // Three accounts share AccountNumber PAGED, so the query has exactly three rows. create takes
    // its records as a JSON array.
    for (String name : List.of("Paged A", "Paged B", "Paged C")) {
      call("create", Map.of("type", "Account", "records", "[{\"Name\":\"" + name + "\",\"AccountNumber\":\"PAGED\"}]"));
    }
    QueryJobState created = output("createQueryJobBulkApiV2", Map.of("query", "SELECT Name FROM Account WHERE AccountNumber = 'PAGED'",
        "operation", "QUERY"));
    QueryJobInfo info = output("getQueryJobInfoBulkApiV2", Map.of("id", created.getId()));
    // The same bounded poll as completed(), but waiting for JobComplete itself. If that never
    // arrives, the count assertion below fails instead.
    for (int i = 0; i < 50 && !"JobComplete".equals(info.getState()); i++) {
      Thread.sleep(100);
      info = output("getQueryJobInfoBulkApiV2", Map.of("id", created.getId()));
    }
    assertEquals(3, info.getNumberRecordsProcessed());

    // maxRecordsPerPage 2 splits three rows into two pages, so the operation must follow the
    // locator to reach Paged C. The rows are expected in insert order.
    List<Map<String, String>> rows = output("getQueryJobResultsBulkApiV2", Map.of("id", created.getId(), "maxRecordsPerPage", 2));
    assertEquals(List.of("Paged A", "Paged B", "Paged C"), rows.stream().map(row -> row.get("Name")).collect(Collectors.toList()));

    List<QueryJobsInfoResult> all = output("getAllQueryJobsBulkApiV2", Map.of());
    assertTrue(all.stream().anyMatch(job -> job.getId().equals(created.getId())));
    // Query jobs have their own delete and info operations; after the delete, the info read is
    // NOT_FOUND.
    call("deleteQueryJobBulkApiV2", Map.of("id", created.getId()));
    Exception gone = assertThrows(Exception.class, () -> call("getQueryJobInfoBulkApiV2", Map.of("id", created.getId())));
    assertEquals("NOT_FOUND", errorType(gone));
  }

  @Test
  void abortQueryJob() throws Exception {
    // Aborted straight after creation. The abort returns a QueryJobInfo whose state must read
    // Aborted.
    QueryJobState created = output("createQueryJobBulkApiV2", Map.of("query", "SELECT Id FROM Account", "operation", "QUERY"));
    assertEquals("Aborted", ((QueryJobInfo) output("abortQueryJobBulkApiV2", Map.of("id", created.getId()))).getState());
  }
}
