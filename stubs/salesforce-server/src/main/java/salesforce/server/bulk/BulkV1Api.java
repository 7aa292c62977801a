/*
 * Each request is routed by the path segments after the prefix: version, "job", job id, "batch",
 * batch id, "result" and result id. They go to job, batch and result handlers that share the jobs
 * map, and any BulkError thrown on the way is turned into an error body in the job's format. A
 * batch is carried out inside the request that creates it, so its outcomes and result sets exist
 * as soon as its info is returned.
 */
package salesforce.server.bulk;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sforce.async.AsyncApiException;
import com.sforce.async.AsyncExceptionCode;
import com.sforce.async.AsyncXmlOutputStream;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchInfoList;
import com.sforce.async.BatchResult;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.BulkConnection;
import com.sforce.async.ConcurrencyMode;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.JobStateEnum;
import com.sforce.async.QueryResultList;
import com.sforce.async.Result;
import com.sforce.async.StatusCode;
import com.sforce.ws.bind.CalendarCodec;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for Salesforce's Bulk API (v1) at /services/async/{version}: jobs and their batches (XML, CSV, JSON, or
 * zipped), each batch run at once against the organization's records, its results and query result sets, and the
 * API's errors (InvalidSessionId, InvalidJob, InvalidJobState, InvalidBatch, ...) in the job's format.
 */
public class BulkV1Api {

  public static final String PREFIX = "/services/async/";
  private static final String NS = BulkConnection.NAMESPACE;
  private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
  private static final ObjectMapper JSON = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .setDateFormat(CalendarCodec.getDateFormat());

  private static class Job {
    final JobInfo info;
    final List<Batch> batches = new ArrayList<>();

    Job(JobInfo info) {
      this.info = info;
    }

    boolean json() {
      return info.getContentType() == ContentType.JSON || info.getContentType() == ContentType.ZIP_JSON;
    }
  }

  private static class Batch {
    final BatchInfo info = new BatchInfo();
    final List<BulkRecords.Outcome> outcomes = new ArrayList<>();
    final Map<String, List<Map<String, Object>>> resultSets = new LinkedHashMap<>();
    String type;
  }

  /** An error of the API: HTTP status, exception code and message. */
  private static class BulkError extends RuntimeException {
    final int status;
    final AsyncExceptionCode code;

    BulkError(int status, AsyncExceptionCode code, String message) {
      super(message);
      this.status = status;
      this.code = code;
    }
  }

  private final BulkRecords records;
  private final Map<String, Job> jobs = new LinkedHashMap<>();
  private final AtomicLong counter = new AtomicLong();

  public BulkV1Api(BulkRecords records) {
    this.records = records;
  }

  /**
   * Answers one request whose path starts with {@link #PREFIX}.
   *
   * @param query the query string (not used by this API)
   * @param header gives a request header by name
   */
  public synchronized Reply handle(String method, String path, String query, Function<String, String> header, byte[] body) {
    String[] parts = path.substring(PREFIX.length()).split("/");
    double version = Double.parseDouble(parts[0]);
    Job job = parts.length > 2 ? jobs.get(parts[2]) : null;
    try {
      String user = records.user(header.apply("X-SFDC-Session"));
      if (user == null) {
        throw new BulkError(400, AsyncExceptionCode.InvalidSessionId, "Invalid session id");
      }
      if (parts.length < 2 || !"job".equals(parts[1])) {
        throw new BulkError(404, AsyncExceptionCode.InvalidUrl, "Destination URL not reset. The URL returned from login must be set");
      }
      if (parts.length == 2 && "POST".equals(method)) {
        return createJob(user, version, header.apply("Content-Type"), body);
      }
      if (job == null) {
        throw new BulkError(400, AsyncExceptionCode.InvalidJob, "Unable to find job with id: " + (parts.length > 2 ? parts[2] : ""));
      }
      if (parts.length == 3) {
        return "POST".equals(method) ? updateJob(job, header.apply("Content-Type"), body) : write(200, job, job.info, "jobInfo");
      }
      if (parts.length == 4 && "POST".equals(method)) {
        return createBatch(job, header.apply("Content-Type"), body);
      }
      if (parts.length == 4) {
        BatchInfoList list = new BatchInfoList();
        list.setBatchInfo(job.batches.stream().map(batch -> batch.info).toArray(BatchInfo[]::new));
        return write(200, job, list, "batchInfoList");
      }
      Batch batch = job.batches.stream().filter(b -> b.info.getId().equals(parts[4])).findFirst()
          .orElseThrow(() -> new BulkError(400, AsyncExceptionCode.InvalidBatch, "Unable to find batch for id: " + parts[4]));
      if (parts.length == 5) {
        return write(200, job, batch.info, "batchInfo");
      }
      if (batch.info.getState() == BatchStateEnum.Failed) {
        throw new BulkError(400, AsyncExceptionCode.InvalidBatch, "Batch failed: " + batch.info.getStateMessage());
      }
      if (parts.length == 6 && "result".equals(parts[5])) {
        return batch.type != null ? resultList(job, batch) : results(job, batch);
      }
      if (parts.length == 7 && "result".equals(parts[5]) && batch.resultSets.containsKey(parts[6])) {
        return resultSet(job, batch, batch.resultSets.get(parts[6]));
      }
      throw new BulkError(400, AsyncExceptionCode.InvalidUrl, "Unknown resource: " + path);
    } catch (BulkError e) {
      return error(job, e);
    }
  }

  // --- jobs

  private Reply createJob(String user, double version, String contentType, byte[] body) {
    JobInfo info = read(new JobInfo(), contentType, body);
    if (info.getOperation() == null) {
      throw new BulkError(400, AsyncExceptionCode.InvalidJob, "Invalid job operation");
    }
    if (info.getObject() == null || records.type(info.getObject()) == null) {
      throw new BulkError(400, AsyncExceptionCode.InvalidEntity, "Unable to find object: " + info.getObject());
    }
    if (info.getOperation() == com.sforce.async.OperationEnum.upsert && info.getExternalIdFieldName() == null) {
      throw new BulkError(400, AsyncExceptionCode.InvalidJob, "External ID was blank for " + info.getObject()
          + ". An External ID must be specified for upsert.");
    }
    info.setObject(records.type(info.getObject()).name);
    info.setId(newId("750"));
    info.setCreatedById(user);
    info.setCreatedDate(now());
    info.setSystemModstamp(now());
    info.setState(JobStateEnum.Open);
    info.setApiVersion(version);
    if (info.getContentType() == null) {
      info.setContentType(ContentType.XML);
    }
    if (info.getConcurrencyMode() == null) {
      info.setConcurrencyMode(ConcurrencyMode.Parallel);
    }
    Job job = new Job(info);
    jobs.put(info.getId(), job);
    return reply(201, contentType, info);
  }

  private Reply updateJob(Job job, String contentType, byte[] body) {
    JobStateEnum state = read(new JobInfo(), contentType, body).getState();
    JobStateEnum current = job.info.getState();
    if (state == JobStateEnum.Closed && current != JobStateEnum.Open
        || state == JobStateEnum.Aborted && (current == JobStateEnum.Aborted || current == JobStateEnum.Failed)
        || state != JobStateEnum.Closed && state != JobStateEnum.Aborted) {
      throw new BulkError(400, AsyncExceptionCode.InvalidJobState, "Invalid state " + state + " for job " + job.info.getId()
          + " in state " + current);
    }
    job.info.setState(state);
    job.info.setSystemModstamp(now());
    return reply(200, contentType, job.info);
  }

  /** A job info in the format of the request that created or changed the job. */
  private static Reply reply(int status, String contentType, JobInfo info) {
    return contentType != null && contentType.contains("json") ? json(status, info) : xml(status, info, "jobInfo");
  }

  // --- batches

  private Reply createBatch(Job job, String contentType, byte[] body) {
    if (job.info.getState() != JobStateEnum.Open) {
      throw new BulkError(400, AsyncExceptionCode.InvalidJobState, "Job " + job.info.getId() + " is not open for new batches, its state is "
          + job.info.getState());
    }
    Batch batch = new Batch();
    batch.info.setId(newId("751"));
    batch.info.setJobId(job.info.getId());
    batch.info.setCreatedDate(now());
    long start = System.currentTimeMillis();
    try {
      String operation = job.info.getOperation().name();
      if (operation.startsWith("query")) {
        List<Map<String, Object>> rows = records.query(new String(unzip(job, body), StandardCharsets.UTF_8).trim(), "queryAll".equals(operation));
        batch.type = job.info.getObject();
        // Each query batch gets one result set under one id. Salesforce may split a large query
        // result over several result ids.
        batch.resultSets.put(newId("752"), rows);
        batch.info.setNumberRecordsProcessed(rows.size());
      } else {
        for (Map<String, String> values : parse(job, unzip(job, body))) {
          batch.outcomes.add(records.apply(operation, job.info.getObject(), job.info.getExternalIdFieldName(), values));
        }
        batch.info.setNumberRecordsProcessed(batch.outcomes.size());
        batch.info.setNumberRecordsFailed((int) batch.outcomes.stream().filter(outcome -> !outcome.success).count());
      }
      // The batch ends Completed or Failed before its info is returned. Salesforce answers a new
      // batch as Queued and moves it through InProgress later, so a client of this stub never sees
      // those two states.
      batch.info.setState(BatchStateEnum.Completed);
    } catch (RuntimeException e) {
      batch.info.setState(BatchStateEnum.Failed);
      batch.info.setStateMessage("InvalidBatch : " + e.getMessage());
    }
    batch.info.setTotalProcessingTime(System.currentTimeMillis() - start);
    batch.info.setSystemModstamp(now());
    job.batches.add(batch);
    count(job);
    return write(201, job, batch.info, "batchInfo");
  }

  private void count(Job job) {
    JobInfo info = job.info;
    info.setNumberBatchesTotal(job.batches.size());
    info.setNumberBatchesCompleted((int) job.batches.stream().filter(b -> b.info.getState() == BatchStateEnum.Completed).count());
    info.setNumberBatchesFailed((int) job.batches.stream().filter(b -> b.info.getState() == BatchStateEnum.Failed).count());
    info.setNumberRecordsProcessed(job.batches.stream().mapToInt(b -> b.info.getNumberRecordsProcessed()).sum());
    info.setNumberRecordsFailed(job.batches.stream().mapToInt(b -> b.info.getNumberRecordsFailed()).sum());
    info.setTotalProcessingTime(job.batches.stream().mapToLong(b -> b.info.getTotalProcessingTime()).sum());
    info.setSystemModstamp(now());
  }

  /** The request of a zipped batch is its request.txt entry. */
  private static byte[] unzip(Job job, byte[] body) {
    if (!job.info.getContentType().name().startsWith("ZIP_")) {
      return body;
    }
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        if ("request.txt".equals(entry.getName())) {
          return zip.readAllBytes();
        }
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Failed to read zip: " + e.getMessage());
    }
    throw new IllegalArgumentException("request.txt not found in the zip");
  }

  /** The records of a batch request, as field name -> value text. */
  private static List<Map<String, String>> parse(Job job, byte[] body) {
    List<Map<String, String>> result = new ArrayList<>();
    String text = new String(body, StandardCharsets.UTF_8);
    switch (job.info.getContentType()) {
      case CSV:
      case ZIP_CSV:
        List<List<String>> rows = Csv.parse(text, ',');
        for (List<String> row : rows.subList(Math.min(1, rows.size()), rows.size())) {
          result.add(Csv.record(rows.get(0), row));
        }
        return result;
      case JSON:
      case ZIP_JSON:
        try {
          for (Map<String, Object> object : JSON.readValue(text, new TypeReference<List<Map<String, Object>>>() {})) {
            Map<String, String> values = new LinkedHashMap<>();
            object.forEach((name, value) -> values.put(name, value == null ? "" : String.valueOf(value)));
            result.add(values);
          }
        } catch (IOException e) {
          throw new IllegalArgumentException("Failed to parse JSON: " + e.getMessage());
        }
        return result;
      default:
        try {
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          factory.setNamespaceAware(true);
          Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
          for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
              Map<String, String> values = new LinkedHashMap<>();
              for (Node field = node.getFirstChild(); field != null; field = field.getNextSibling()) {
                if (field instanceof Element) {
                  boolean nil = "true".equals(((Element) field).getAttributeNS(XSI, "nil"));
                  values.put(field.getLocalName(), nil ? "" : field.getTextContent());
                }
              }
              result.add(values);
            }
          }
        } catch (Exception e) {
          throw new IllegalArgumentException("Failed to parse XML: " + e.getMessage());
        }
        return result;
    }
  }

  // --- results

  private Reply results(Job job, Batch batch) {
    if (job.info.getContentType() == ContentType.CSV || job.info.getContentType() == ContentType.ZIP_CSV) {
      StringBuilder csv = new StringBuilder(Csv.line(List.of("Id", "Success", "Created", "Error"), ",", "\n"));
      for (BulkRecords.Outcome outcome : batch.outcomes) {
        csv.append(Csv.line(List.of(outcome.id == null ? "" : outcome.id, outcome.success, outcome.created,
                                    outcome.success ? "" : outcome.errorText()),
                            ",", "\n"));
      }
      return new Reply(200, "text/csv", csv.toString());
    }
    BatchResult result = new BatchResult();
    List<Result> list = new ArrayList<>();
    for (BulkRecords.Outcome outcome : batch.outcomes) {
      Result item = new Result();
      item.setId(outcome.id);
      item.setSuccess(outcome.success);
      item.setCreated(outcome.created);
      if (!outcome.success) {
        item.setErrors(new com.sforce.async.Error[] {new com.sforce.async.Error(outcome.fields.toArray(new String[0]), outcome.message,
                                                                                  StatusCode.valueOf(outcome.statusCode))});
      }
      list.add(item);
    }
    if (job.json()) {
      return json(200, list);
    }
    result.setResult(list.toArray(new Result[0]));
    return xml(200, result, "results");
  }

  private Reply resultList(Job job, Batch batch) {
    if (job.json()) {
      return json(200, batch.resultSets.keySet());
    }
    QueryResultList list = new QueryResultList();
    list.setResult(batch.resultSets.keySet().toArray(new String[0]));
    return xml(200, list, "result-list");
  }

  private Reply resultSet(Job job, Batch batch, List<Map<String, Object>> rows) {
    switch (job.info.getContentType()) {
      case CSV:
      case ZIP_CSV:
        if (rows.isEmpty()) {
          return new Reply(200, "text/csv", "Records not found for this query");
        }
        List<Map<String, Object>> flat = new ArrayList<>();
        rows.forEach(row -> flat.add(Csv.flatten("", row, new LinkedHashMap<>())));
        StringBuilder csv = new StringBuilder(Csv.line(new ArrayList<>(flat.get(0).keySet()), ",", "\n"));
        flat.forEach(row -> csv.append(Csv.line(new ArrayList<>(row.values()), ",", "\n")));
        return new Reply(200, "text/csv", csv.toString());
      case JSON:
      case ZIP_JSON:
        List<Map<String, Object>> objects = new ArrayList<>();
        for (Map<String, Object> row : rows) {
          Map<String, Object> object = new LinkedHashMap<>();
          object.put("attributes", Map.of("type", batch.type, "url", "/services/data/v" + job.info.getApiVersion() + "/sobjects/"
              + batch.type + "/" + row.get("Id")));
          object.putAll(row);
          objects.add(object);
        }
        return json(200, objects);
      default:
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><queryResult xmlns=\"" + NS + "\" xmlns:xsi=\"" + XSI
            + "\">");
        for (Map<String, Object> row : rows) {
          xml.append("<records xsi:type=\"sObject\">");
          element(xml, "type", batch.type);
          row.forEach((name, value) -> element(xml, name, value));
          xml.append("</records>");
        }
        return new Reply(200, "application/xml", xml.append("</queryResult>").toString());
    }
  }

  @SuppressWarnings("unchecked")
  private static void element(StringBuilder xml, String name, Object value) {
    if (value == null) {
      xml.append('<').append(name).append(" xsi:nil=\"true\"/>");
    } else if (value instanceof Map) {
      xml.append('<').append(name).append(" xsi:type=\"sObject\">");
      ((Map<String, Object>) value).forEach((child, childValue) -> element(xml, child, childValue));
      xml.append("</").append(name).append('>');
    } else {
      xml.append('<').append(name).append('>').append(value.toString().replace("&", "&amp;").replace("<", "&lt;"))
          .append("</").append(name).append('>');
    }
  }

  // --- wire formats

  private static <T extends XMLizable> T read(T bean, String contentType, byte[] body) {
    try {
      if (contentType != null && contentType.contains("json")) {
        return (T) JSON.readValue(body, bean.getClass());
      }
      XmlInputStream in = new XmlInputStream();
      in.setInput(new ByteArrayInputStream(body), "UTF-8");
      bean.load(in, BulkConnection.typeMapper);
      return bean;
    } catch (Exception e) {
      throw new BulkError(400, AsyncExceptionCode.InvalidXml, "Unable to parse the request: " + e.getMessage());
    }
  }

  private static Reply write(int status, Job job, XMLizable bean, String element) {
    return job.json() ? json(status, bean) : xml(status, bean, element);
  }

  private static Reply xml(int status, XMLizable bean, String element) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      AsyncXmlOutputStream out = new AsyncXmlOutputStream(bytes, false);
      bean.write(new QName(NS, element), out, BulkConnection.typeMapper);
      out.endDocument();
      out.close();
      return new Reply(status, "application/xml", bytes.toByteArray());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Reply json(int status, Object value) {
    try {
      return new Reply(status, "application/json", JSON.writeValueAsBytes(value));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Reply error(Job job, BulkError e) {
    AsyncApiException exception = new AsyncApiException(e.getMessage(), e.code);
    if (job != null && job.json()) {
      Map<String, Object> error = new LinkedHashMap<>();
      error.put("exceptionCode", e.code.name());
      error.put("exceptionMessage", e.getMessage());
      return json(e.status, error);
    }
    return xml(e.status, exception, "error");
  }

  private String newId(String keyPrefix) {
    String number = Long.toString(counter.incrementAndGet(), 36).toUpperCase();
    // An id is the key prefix, then the base-36 counter left-padded with zeros to 12 characters,
    // then a fixed AAA. For example, the 5th id with prefix 750 is 750000000000005AAA. In
    // Salesforce the last three characters of an 18-character id are computed from the first
    // fifteen, but here they never change.
    return keyPrefix + "0".repeat(12 - number.length()) + number + "AAA";
  }

  private static Calendar now() {
    return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
  }
}
