/*
 * Each request matched by PATH is checked for a session and for the job's kind, then dispatched on
 * its method and its fourth path part. All jobs are held in one map, and each RestError is
 * rendered as a one-element error list. Ingest jobs keep their uploaded CSV text until process
 * turns it into successful and failed result rows. Query jobs keep their flattened rows for paged
 * reads by locator.
 */
package salesforce.server.bulk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sfserver.Org;

/**
 * Stand-in for Salesforce's Bulk API 2.0 at /services/data/v{version}/jobs: ingest jobs (CSV upload, processed against
 * the organization's records once the upload is complete, successful and failed results) and query jobs (results in
 * CSV pages with a locator), their lists, abort and delete. A job is processed a moment (the delay) after its upload is
 * complete, as Salesforce does it asynchronously.
 */
public class BulkV2Api {

  public static final Pattern PATH = Pattern.compile("/services/data/v([0-9.]+)/jobs/(ingest|query)/?([^/]*)/?([^/]*)/?");
  private static final Map<String, String> DELIMITERS = Map.of("BACKQUOTE", "`", "CARET", "^", "COMMA", ",", "PIPE", "|",
                                                               "SEMICOLON", ";", "TAB", "\t");
  private static final int PAGE = 1000;
  private static final Gson GSON = new GsonBuilder().serializeNulls().create();

  private static class Job {
    final Map<String, Object> info = new LinkedHashMap<>();
    String data;
    String query;
    long readyAt = Long.MAX_VALUE;
    final List<List<Object>> successful = new ArrayList<>();
    final List<List<Object>> failed = new ArrayList<>();
    List<String> header = new ArrayList<>();
    List<Map<String, Object>> rows = new ArrayList<>();

    String state() {
      return (String) info.get("state");
    }

    String delimiter() {
      return DELIMITERS.get(info.get("columnDelimiter"));
    }

    String lineEnding() {
      return "CRLF".equals(info.get("lineEnding")) ? "\r\n" : "\n";
    }
  }

  /** An error of the REST API: HTTP status, error code and message. */
  private static class RestError extends RuntimeException {
    final int status;
    final String code;

    RestError(int status, String code, String message) {
      super(message);
      this.status = status;
      this.code = code;
    }
  }

  private final BulkRecords records;
  private final long delayMillis;
  private final Map<String, Job> jobs = new LinkedHashMap<>();
  private final AtomicLong counter = new AtomicLong();

  /** Jobs wait the milliseconds of the system property sfserver.bulkDelayMillis (5000 if unset) before they are processed. */
  public BulkV2Api(BulkRecords records) {
    this(records, Long.getLong("sfserver.bulkDelayMillis", 5000));
  }

  /** @param delayMillis how long after its upload a job stays UploadComplete before it is processed */
  public BulkV2Api(BulkRecords records, long delayMillis) {
    this.records = records;
    this.delayMillis = delayMillis;
  }

  /**
   * Answers one request whose path matches {@link #PATH}.
   *
   * @param query the query string, or null
   * @param header gives a request header by name
   */
  public synchronized Reply handle(String method, String path, String query, Function<String, String> header, byte[] body) {
    Matcher matcher = PATH.matcher(path);
    try {
      String authorization = header.apply("Authorization");
      String user = authorization == null ? null : records.user(authorization.replaceFirst("^(Bearer|OAuth) ", ""));
      if (user == null) {
        throw new RestError(401, "INVALID_SESSION_ID", "Session expired or invalid");
      }
      if (!matcher.matches()) {
        throw new RestError(404, "NOT_FOUND", "The requested resource does not exist");
      }
      String version = matcher.group(1);
      boolean ingest = "ingest".equals(matcher.group(2));
      String id = matcher.group(3);
      String part = matcher.group(4);
      Map<String, String> params = params(query);
      String text = body == null ? "" : new String(body, StandardCharsets.UTF_8);
      if (id.isEmpty()) {
        if ("POST".equals(method)) {
          return json(200, ingest ? createIngest(user, version, text) : createQuery(user, version, text));
        }
        if (!"GET".equals(method)) {
          throw new RestError(405, "METHOD_NOT_ALLOWED", "HTTP Method '" + method + "' not allowed. Allowed are GET,POST");
        }
        return json(200, list(version, ingest, params));
      }
      Job job = jobs.get(id);
      if (job == null || ingest == "V2Query".equals(job.info.get("jobType"))) {
        throw new RestError(404, "NOT_FOUND", "The requested resource does not exist");
      }
      // Processing is lazy: a job past its delay changes state only when a request reads it or
      // lists jobs. It then goes from UploadComplete straight to JobComplete. Salesforce reports
      // InProgress while a job is being processed, but that state never appears here.
      process(job);
      switch (method + " " + part) {
        case "GET ":
          return json(200, job.info);
        case "DELETE ":
          if (List.of("Open", "InProgress").contains(job.state())) {
            throw new RestError(400, "INVALIDJOBSTATE", "Deleting a job in state " + job.state() + " is not allowed");
          }
          jobs.remove(id);
          return new Reply(204, null, (byte[]) null);
        case "PATCH ":
          return json(200, patch(job, GSON.fromJson(text, JsonObject.class).get("state").getAsString()));
        case "PUT batches":
          if (!ingest || !"Open".equals(job.state()) || job.data != null) {
            throw new RestError(400, "BULK_API_ERROR", job.data != null ? "Found multiple contents for job: <" + id
                + ">, please 'Close' / 'Abort' / 'Delete' the current Job then create a new Job and make sure you only do 'PUT' once on a given Job."
                : "Job is not open for uploads, its state is " + job.state());
          }
          job.data = text;
          return new Reply(201, null, (byte[]) null);
        case "GET successfulResults":
        case "GET failedResults":
          if (!ingest || !"JobComplete".equals(job.state()) && !"Failed".equals(job.state())) {
            throw new RestError(400, "INVALIDJOBSTATE", "Results are not available for a job in state " + job.state());
          }
          boolean ok = "successfulResults".equals(part);
          List<Object> columns = new ArrayList<>(List.of("sf__Id", ok ? "sf__Created" : "sf__Error"));
          columns.addAll(job.header);
          StringBuilder csv = new StringBuilder(Csv.line(columns, job.delimiter(), job.lineEnding()));
          (ok ? job.successful : job.failed).forEach(row -> csv.append(Csv.line(row, job.delimiter(), job.lineEnding())));
          return new Reply(200, "text/csv", csv.toString());
        case "GET results":
          return results(job, params);
        // Paths such as GET unprocessedrecords end here with NOT_FOUND, though Salesforce serves
        // that resource for ingest jobs.
        default:
          throw new RestError(404, "NOT_FOUND", "The requested resource does not exist");
      }
    } catch (RestError e) {
      return json(e.status, List.of(Map.of("errorCode", e.code, "message", e.getMessage())));
    }
  }

  // --- ingest jobs

  private Map<String, Object> createIngest(String user, String version, String text) {
    JsonObject request = GSON.fromJson(text, JsonObject.class);
    String operation = string(request, "operation");
    String object = string(request, "object");
    if (!List.of("insert", "update", "upsert", "delete", "hardDelete").contains(String.valueOf(operation))) {
      throw new RestError(400, "INVALIDJOB", "InvalidJob : Invalid job operation: " + operation);
    }
    if (object == null || records.type(object) == null) {
      throw new RestError(400, "INVALIDJOB", "InvalidJob : Unable to find object: " + object);
    }
    String externalId = string(request, "externalIdFieldName");
    if ("upsert".equals(operation) && externalId == null) {
      throw new RestError(400, "INVALIDJOB", "InvalidJob : External ID was blank for " + object
          + ". An External ID must be specified for upsert.");
    }
    Job job = newJob(user, version, request, operation, records.type(object).name, "V2Ingest");
    job.info.put("externalIdFieldName", externalId);
    job.info.put("contentUrl", "services/data/v" + version + "/jobs/ingest/" + job.info.get("id") + "/batches");
    job.info.put("numberRecordsProcessed", 0);
    job.info.put("numberRecordsFailed", 0);
    job.info.put("retries", 0);
    job.info.put("totalProcessingTime", 0);
    job.info.put("apiActiveProcessingTime", 0);
    job.info.put("apexProcessingTime", 0);
    return job.info;
  }

  private Map<String, Object> patch(Job job, String state) {
    String current = job.state();
    if ("UploadComplete".equals(state) && "Open".equals(current)) {
      job.readyAt = System.currentTimeMillis() + delayMillis;
    } else if (!"Aborted".equals(state) || !List.of("Open", "UploadComplete", "InProgress").contains(current)) {
      throw new RestError(400, "INVALIDJOBSTATE", "Changing the state of a job from " + current + " to " + state + " is not allowed");
    }
    job.info.put("state", state);
    job.info.put("systemModstamp", Org.now());
    return job.info;
  }

  /** Runs a job whose upload completed long enough ago: each CSV row against the records, or the query. */
  private void process(Job job) {
    if (!"UploadComplete".equals(job.state()) || System.currentTimeMillis() < job.readyAt) {
      return;
    }
    long start = System.currentTimeMillis();
    String type = (String) job.info.get("object");
    if ("V2Query".equals(job.info.get("jobType"))) {
      boolean all = "queryAll".equals(job.info.get("operation"));
      for (Map<String, Object> row : records.query(job.query, all)) {
        job.rows.add(Csv.flatten("", row, new LinkedHashMap<>()));
      }
      job.info.put("numberRecordsProcessed", job.rows.size());
    } else {
      List<List<String>> rows = Csv.parse(job.data == null ? "" : job.data, job.delimiter().charAt(0));
      if (rows.isEmpty()) {
        job.info.put("state", "Failed");
        job.info.put("errorMessage", "InvalidBatch : Failed to process query: no data uploaded");
        return;
      }
      job.header = rows.get(0);
      for (List<String> row : rows.subList(1, rows.size())) {
        BulkRecords.Outcome outcome = records.apply((String) job.info.get("operation"), type,
                                                    (String) job.info.get("externalIdFieldName"), Csv.record(job.header, row));
        List<Object> result = new ArrayList<>();
        result.add(outcome.success ? outcome.id : "");
        result.add(outcome.success ? outcome.created : outcome.errorText());
        result.addAll(row);
        (outcome.success ? job.successful : job.failed).add(result);
      }
      job.info.put("numberRecordsProcessed", rows.size() - 1);
      job.info.put("numberRecordsFailed", job.failed.size());
    }
    job.info.put("state", "JobComplete");
    job.info.put("totalProcessingTime", System.currentTimeMillis() - start);
    job.info.put("systemModstamp", Org.now());
  }

  // --- query jobs

  private Map<String, Object> createQuery(String user, String version, String text) {
    JsonObject request = GSON.fromJson(text, JsonObject.class);
    String operation = string(request, "operation");
    String query = string(request, "query");
    if (!"query".equals(operation) && !"queryAll".equals(operation)) {
      throw new RestError(400, "INVALIDJOB", "InvalidJob : Invalid job operation: " + operation);
    }
    Matcher from = Pattern.compile("(?i)\\bfrom\\s+(\\w+)").matcher(query == null ? "" : query);
    String type = from.find() ? from.group(1) : null;
    if (records.type(type) == null) {
      throw new RestError(400, "INVALID_TYPE", "sObject type '" + type + "' is not supported.");
    }
    try {
      records.query(query, false);
    } catch (RuntimeException e) {
      String message = String.valueOf(e.getMessage());
      throw new RestError(400, message.matches("[A-Z_]+: (?s).*") ? message.substring(0, message.indexOf(':')) : "MALFORMED_QUERY", message);
    }
    Job job = newJob(user, version, request, operation, records.type(type).name, "V2Query");
    job.query = query;
    job.info.put("numberRecordsProcessed", 0);
    job.info.put("retries", 0);
    job.info.put("totalProcessingTime", 0);
    job.info.put("isPkChunkingSupported", true);
    job.info.put("state", "UploadComplete");
    job.readyAt = System.currentTimeMillis() + delayMillis;
    return job.info;
  }

  private Reply results(Job job, Map<String, String> params) {
    if (!"V2Query".equals(job.info.get("jobType")) || !"JobComplete".equals(job.state())) {
      throw new RestError(400, "INVALIDJOBSTATE", "Results are not available for a job in state " + job.state());
    }
    int from;
    int max;
    try {
      from = params.containsKey("locator") ? Integer.parseInt(params.get("locator")) : 0;
      max = params.containsKey("maxRecords") ? Integer.parseInt(params.get("maxRecords")) : Integer.MAX_VALUE;
    } catch (NumberFormatException e) {
      throw new RestError(400, "INVALIDLOCATOR", "Invalid locator or maxRecords: " + params);
    }
    if (from < 0 || from > job.rows.size() || max <= 0) {
      throw new RestError(400, "INVALIDLOCATOR", "Invalid locator or maxRecords: " + params);
    }
    int to = (int) Math.min(job.rows.size(), (long) from + max);
    StringBuilder csv = new StringBuilder();
    if (!job.rows.isEmpty()) {
      csv.append(Csv.line(new ArrayList<>(job.rows.get(0).keySet()), job.delimiter(), job.lineEnding()));
    }
    job.rows.subList(from, to).forEach(row -> csv.append(Csv.line(new ArrayList<>(row.values()), job.delimiter(), job.lineEnding())));
    // The locator is the plain index of the next row. For example, 2500 rows read with
    // maxRecords=1000 from 0 give Sforce-Locator 1000, then 2000, then null. Salesforce's locators
    // are opaque strings, not row numbers.
    return new Reply(200, "text/csv", csv.toString())
        .header("Sforce-Locator", to < job.rows.size() ? String.valueOf(to) : "null")
        .header("Sforce-NumberOfRecords", String.valueOf(to - from));
  }

  // --- both

  private Job newJob(String user, String version, JsonObject request, String operation, String object, String jobType) {
    String delimiter = string(request, "columnDelimiter") == null ? "COMMA" : string(request, "columnDelimiter");
    String lineEnding = string(request, "lineEnding") == null ? "LF" : string(request, "lineEnding");
    if (!DELIMITERS.containsKey(delimiter) || !List.of("LF", "CRLF").contains(lineEnding)) {
      throw new RestError(400, "INVALIDJOB", "InvalidJob : Invalid column delimiter " + delimiter + " or line ending " + lineEnding);
    }
    if (string(request, "contentType") != null && !"CSV".equals(string(request, "contentType"))) {
      throw new RestError(400, "INVALIDJOB", "InvalidJob : Invalid content type " + string(request, "contentType"));
    }
    Job job = new Job();
    String number = Long.toString(counter.incrementAndGet(), 36).toUpperCase();
    // The id follows the same pattern as Bulk v1 but ends in a fixed BBB, not a computed suffix.
    // For example, the 36th job gets 750000000000010BBB.
    String id = "750" + "0".repeat(12 - number.length()) + number + "BBB";
    job.info.put("id", id);
    job.info.put("operation", operation);
    job.info.put("object", object);
    job.info.put("createdById", user);
    job.info.put("createdDate", Org.now());
    job.info.put("systemModstamp", Org.now());
    job.info.put("state", "Open");
    job.info.put("concurrencyMode", "Parallel");
    job.info.put("contentType", "CSV");
    job.info.put("apiVersion", Double.parseDouble(version));
    job.info.put("jobType", jobType);
    job.info.put("lineEnding", lineEnding);
    job.info.put("columnDelimiter", delimiter);
    jobs.put(id, job);
    return job;
  }

  /** A page of the jobs of one kind, filtered by concurrency mode and job type; 1000 a page, the next one by queryLocator. */
  private Map<String, Object> list(String version, boolean ingest, Map<String, String> params) {
    List<Map<String, Object>> all = new ArrayList<>();
    for (Job job : jobs.values()) {
      process(job);
      if (ingest != "V2Query".equals(job.info.get("jobType"))
          && (!params.containsKey("concurrencyMode") || params.get("concurrencyMode").equals(job.info.get("concurrencyMode")))
          && (!params.containsKey("jobType") || params.get("jobType").equals(job.info.get("jobType")))) {
        all.add(job.info);
      }
    }
    int from = params.containsKey("queryLocator") ? Integer.parseInt(params.get("queryLocator")) : 0;
    int to = Math.min(all.size(), from + PAGE);
    Map<String, Object> page = new LinkedHashMap<>();
    page.put("done", to == all.size());
    page.put("records", all.subList(Math.min(from, to), to));
    page.put("nextRecordsUrl", to == all.size() ? null : "/services/data/v" + version + "/jobs/" + (ingest ? "ingest" : "query")
        + "?queryLocator=" + to + (params.containsKey("concurrencyMode") ? "&concurrencyMode=" + params.get("concurrencyMode") : "")
        + (params.containsKey("jobType") ? "&jobType=" + params.get("jobType") : ""));
    return page;
  }

  private static String string(JsonObject object, String name) {
    return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
  }

  private static Map<String, String> params(String query) {
    Map<String, String> params = new LinkedHashMap<>();
    if (query != null) {
      for (String pair : query.split("&")) {
        int equals = pair.indexOf('=');
        if (equals > 0) {
          params.put(pair.substring(0, equals), java.net.URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return params;
  }

  private static Reply json(int status, Object value) {
    return new Reply(status, "application/json;charset=UTF-8", GSON.toJson(value));
  }
}
