/*
 * Converts between Java maps and Bulk API payloads and builds JobInfo objects. Lists of maps
 * become UTF-8 JSON or CSV input streams. CSV results become ordered maps keyed by the header row.
 * Result rows turn into success, failure or unprocessed record objects by taking out the sf__
 * columns. resolveV2JobColumnDelimiter infers the delimiter character from the text between the
 * quoted sf__Id header and the next quoted sf__ header.
 */
package org.mule.extension.salesforce.internal.service.util;

import static java.lang.String.format;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180Parser;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.exceptions.CsvException;
import com.sforce.async.JobInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.api.bulk.ConcurrencyMode;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.JobFailedRecordResults;
import org.mule.extension.salesforce.api.bulk.JobSuccessfulRecordResult;
import org.mule.extension.salesforce.api.bulk.JobUnprocessedRecordResult;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;

public class BulkApiUtil {

  private static final String SF_ID = "sf__Id";
  private static final String SF_ERROR = "sf__Error";
  private static final String SF_CREATED = "sf__Created";
  private static final String STRING_WITH_QUOTES_PATTERN = "\"%s\"";

  private BulkApiUtil() {}

  public static InputStream createJsonFromMap(List<Map<String, Object>> objects) {
    // serializeNulls keeps keys with null values as JSON null instead of omitting them.
    final Gson objectMapper = (new GsonBuilder()).serializeNulls().create();
    // The JSON is encoded as UTF-8.
    return new ByteArrayInputStream(objectMapper.toJson(objects).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The header comes from the first map's key order. Each row writes its values under those keys,
   * in that order. An empty list throws IndexOutOfBoundsException. Example: [{a:"1", b:"x,y"}]
   * gives "a,b\n1,\"x,y\"\n".
   */
  public static InputStream createCsvFromMap(final List<Map<String, Object>> objects) {
    StringBuilder result = new StringBuilder();

    // Fetch keys of the first map to build csv header
    for (String key : objects.get(0).keySet()) {
      result = result.append(key);
      result = result.append(",");
    }
    // Replace the last ',' with new line character
    result.setCharAt(result.length() - 1, '\n');

    // Parse through maps and write it to string builder
    for (Map<String, Object> currMap : objects) {
      // Every row uses the first map's keys. Keys missing from a later map give empty cells, and
      // keys only in later maps are dropped.
      for (String key : objects.get(0).keySet()) {
        // Values are cast to String, so a non-String value throws ClassCastException. A null value
        // comes back null from escapeCsv and becomes "" through defaultString.
        result = result.append(StringUtils.defaultString(StringEscapeUtils.escapeCsv((String) currMap.get(key))));
        result = result.append(",");
      }
      // Replace the last ',' with new line character
      result.setCharAt(result.length() - 1, '\n');
    }

    return new ByteArrayInputStream(result.toString().getBytes(StandardCharsets.UTF_8));
  }

  public static List<Map<String, String>> createMapFromCsv(String csv, CSVColumnDelimiter columnDelimiter) {
    List<Map<String, String>> results = new ArrayList<>();
    try {
      // Only the first character of the delimiter string is used. The RFC 4180 parser handles
      // quoted fields that hold separators or newlines.
      RFC4180Parser csvParser = new RFC4180ParserBuilder().withSeparator(columnDelimiter.getCharacter().charAt(0)).build();
      CSVReader csvReader = new CSVReaderBuilder(new StringReader(csv)).withCSVParser(csvParser).build();
      List<String[]> csvReaderResults = csvReader.readAll();
      // Row 0 is the header. Every later row becomes one LinkedHashMap, so column order is
      // preserved.
      String[] headers = csvReaderResults.get(0);
      for (int i = 1; i < csvReaderResults.size(); i++) {
        Map<String, String> result = new LinkedHashMap<>();
        for (int j = 0; j < headers.length; j++) {
          // A row shorter than the header throws ArrayIndexOutOfBoundsException; extra cells
          // beyond the header are ignored.
          result.put(headers[j], csvReaderResults.get(i)[j]);
        }
        results.add(result);
      }
    } catch (CsvException | IOException e) {
      // Read and parse failures are rethrown as SalesforceException with the cause kept.
      throw new SalesforceException("Unable to parse CSV result", e);
    }
    return results;
  }

  public static JobInfo createJobInfo(OperationEnum operation, String type, String externalIdFieldName, ContentType contentType,
                                      ConcurrencyMode concurrencyMode) {
    JobInfo jobInfo = new JobInfo();
    jobInfo.setObject(type);
    if (operation != null) {
      // Converted by enum name, so the connector constant must have a same-named constant in the
      // com.sforce.async enum, or valueOf throws IllegalArgumentException.
      jobInfo.setOperation(com.sforce.async.OperationEnum.valueOf(operation.name()));
    }
    // Each null argument leaves its JobInfo field unset.
    if (externalIdFieldName != null) {
      jobInfo.setExternalIdFieldName(externalIdFieldName);
    }
    if (contentType != null) {
      jobInfo.setContentType(com.sforce.async.ContentType.valueOf(contentType.name()));
    }
    if (concurrencyMode != null) {
      jobInfo.setConcurrencyMode(com.sforce.async.ConcurrencyMode.valueOf(concurrencyMode.name()));
    }
    return jobInfo;
  }

  public static JobInfo createJobInfo(OperationEnum operation, String type, CreateJobRequest createJobRequest) {
    // A null request sets only the object type and the operation.
    if (createJobRequest != null) {
      return createJobInfo(operation, type, createJobRequest.getExternalIdFieldName(), createJobRequest.getContentType(),
                           createJobRequest.getConcurrencyMode());
    }
    return createJobInfo(operation, type, null, null, null);
  }

  public static String resolveV2JobColumnDelimiter(String apiResponse) {
    // A null or blank response falls back to a comma.
    if (StringUtils.isBlank(apiResponse)) {
      return CSVColumnDelimiter.COMMA.getCharacter();
    }

    String extractedColumnDelimiter;
    // When the header includes sf__Created, the delimiter sits between "sf__Id" and "sf__Created";
    // otherwise it sits between "sf__Id" and "sf__Error". Example: a response starting
    // "sf__Id";"sf__Created" (each name quoted) yields ";".
    if (apiResponse.contains(SF_CREATED)) {
      extractedColumnDelimiter =
          StringUtils.substringBetween(apiResponse, format(STRING_WITH_QUOTES_PATTERN, SF_ID),
                                       format(STRING_WITH_QUOTES_PATTERN, SF_CREATED));
    } else {
      extractedColumnDelimiter = StringUtils.substringBetween(apiResponse,
                                                              format(STRING_WITH_QUOTES_PATTERN, SF_ID),
                                                              format(STRING_WITH_QUOTES_PATTERN, SF_ERROR));
    }

    return CSVColumnDelimiter.fromString(extractedColumnDelimiter).getCharacter();
  }

  public static JobFailedRecordResults mapToJobFailedRecordResults(Map<String, String> originalFields) {
    JobFailedRecordResults jobFailedRecordResults = new JobFailedRecordResults(originalFields);
    // Reads the id and error from the row, then deletes both keys so only the record's own columns
    // stay. Example: {sf__Id:"001", sf__Error:"X", Name:"A"} gives id "001", error "X", fields
    // {Name:"A"}.
    jobFailedRecordResults.setId(jobFailedRecordResults.getOriginalFields().get(SF_ID));
    jobFailedRecordResults.setErrorMessage(jobFailedRecordResults.getOriginalFields().get(SF_ERROR));

    jobFailedRecordResults.getOriginalFields().remove(SF_ID);
    jobFailedRecordResults.getOriginalFields().remove(SF_ERROR);
    return jobFailedRecordResults;
  }

  public static JobSuccessfulRecordResult mapToJobSuccessfulRecordResult(Map<String, String> originalFields) {
    JobSuccessfulRecordResult jobSuccessfulRecordResult = new JobSuccessfulRecordResult(originalFields);
    jobSuccessfulRecordResult.setId(jobSuccessfulRecordResult.getOriginalFields().get(SF_ID));
    // Boolean.valueOf is true only for "true" in any case; null or any other text gives false.
    jobSuccessfulRecordResult.setCreated(Boolean.valueOf(jobSuccessfulRecordResult.getOriginalFields().get(SF_CREATED)));

    jobSuccessfulRecordResult.getOriginalFields().remove(SF_ID);
    jobSuccessfulRecordResult.getOriginalFields().remove(SF_CREATED);
    return jobSuccessfulRecordResult;
  }

  public static JobUnprocessedRecordResult mapToJobUnprocessedRecordResult(Map<String, String> originalFields) {
    // Unprocessed rows carry no sf__ columns to pull out, so the map is wrapped as-is.
    return new JobUnprocessedRecordResult(originalFields);
  }
}
