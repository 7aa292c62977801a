package org.mule.extension.salesforce.internal.service.util;

import static org.apache.commons.lang.StringUtils.substringBetween;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sforce.async.JobInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.mule.extension.salesforce.api.bulk.ConcurrencyMode;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.JobFailedRecordResults;
import org.mule.extension.salesforce.api.bulk.JobSuccessfulRecordResult;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.runtime.core.api.util.StringUtils;

/**
 * Common utility needed for BULK APIs
 */
public class BulkApiUtil {

  private BulkApiUtil() {
    // NO-OP
  }

  /**
   * Creates a JSON from a List of Maps.
   *
   * @param objects is a List of Maps with structure (property name, value).
   * @return an InputStream representing the provided List of Objects in JSON format.
   */
  public static InputStream createJsonFromMap(List<Map<String, Object>> objects) {
    Gson objectMapper = new GsonBuilder().create();
    return new ByteArrayInputStream(objectMapper.toJson(objects).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Creates a CSV from a List of Maps.
   * 
   * @param objects is a List of Maps with structure (property name, value).
   * @return an InputStream representing the provided List of Objects in a CSV format.
   */
  public static InputStream createCsvFromMap(final List<Map<String, Object>> objects)
      throws UnsupportedEncodingException {
    // The header comes from the first map's keys, and each row writes its values under those keys
    // in that order. An empty list throws IndexOutOfBoundsException.
    StringBuilder result = new StringBuilder();
    for (String key : objects.get(0).keySet()) {
      result.append(key).append(",");
    }
    // Replaces the trailing comma with a newline, e.g. "Id,Name," becomes "Id,Name\n". If the
    // first map is empty, the builder is empty and this throws.
    result.setCharAt(result.length() - 1, '\n');
    for (Map<String, Object> currMap : objects) {
      for (String key : objects.get(0).keySet()) {
        // A value holding a comma, quote or line break is quoted; null is written as an empty value.
        result.append(StringEscapeUtils.escapeCsv(Objects.toString(currMap.get(key), ""))).append(",");
      }
      // Ends each row the same way, overwriting its last comma.
      result.setCharAt(result.length() - 1, '\n');
    }
    return new ByteArrayInputStream(result.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A null argument leaves the matching JobInfo field unset. Enums are mapped by constant name, so
   * each constant must exist under the same name in com.sforce.async, or valueOf throws
   * IllegalArgumentException.
   */
  public static JobInfo createJobInfo(OperationEnum operation, String type, String externalIdFieldName, ContentType contentType,
                                      ConcurrencyMode concurrencyMode) {
    JobInfo jobInfo = new JobInfo();
    jobInfo.setObject(type);
    if (operation != null) {
      jobInfo.setOperation(com.sforce.async.OperationEnum.valueOf(operation.name()));
    }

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
    if (createJobRequest != null) {
      return createJobInfo(operation, type, createJobRequest.getExternalIdFieldName(), createJobRequest.getContentType(),
                           createJobRequest.getConcurrencyMode());
    } else {
      return createJobInfo(operation, type, null, null, null);
    }
  }

  public static JobSuccessfulRecordResult getJobSuccessfulRecordResult(String line, final String csvColumnDelimiter) {
    // A line starting with "sf_ is the header row and yields null. Column 0 is the id and column 1
    // is the created flag, with quotes stripped. Boolean.valueOf treats anything but "true" as
    // false.
    if (!line.startsWith("\"sf_")) {
      // \Q...\E makes the delimiter match literally, so characters like | or ^ work.
      String[] strings = line.split("\\Q" + csvColumnDelimiter + "\\E");
      JobSuccessfulRecordResult jobSuccessfulRecordResult = new JobSuccessfulRecordResult();
      jobSuccessfulRecordResult.setId(strings[0].replace("\"", ""));
      jobSuccessfulRecordResult.setCreated(Boolean.valueOf(strings[1].replace("\"", "")));
      return jobSuccessfulRecordResult;
    }
    return null;
  }

  public static JobFailedRecordResults getJobFailedRecordResult(String line, final String csvColumnDelimiter) {
    if (!line.startsWith("\"sf_")) {
      // Pattern.quote gives the same literal match as above, outside quoted values. Column 1 holds
      // the error message.
      String[] strings = line.split(Pattern.quote(csvColumnDelimiter) + "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
      JobFailedRecordResults jobFailedRecordResults = new JobFailedRecordResults();
      jobFailedRecordResults.setId(strings[0].replace("\"", ""));
      jobFailedRecordResults.setErrorMessage(strings[1].replace("\"", ""));
      return jobFailedRecordResults;
    }
    return null;
  }

  /**
   * A blank response falls back to comma. Otherwise the delimiter is the text between the quoted
   * "sf__Id" header and the next header, which is "sf__Created" for success results and
   * "sf__Error" otherwise. Example: "sf__Id"|"sf__Created" gives "|".
   */
  public static String resolveV2JobColumnDelimiter(String apiResponse) {
    if (StringUtils.isBlank(apiResponse)) {
      return CSVColumnDelimiter.COMMA.getCharacter();
    }
    String extractedColumnDelimiter;
    if (apiResponse.contains("sf__Created")) {
      extractedColumnDelimiter = substringBetween(apiResponse, "\"sf__Id\"", "\"sf__Created\"");
    } else {
      extractedColumnDelimiter = substringBetween(apiResponse, "\"sf__Id\"", "\"sf__Error\"");
    }
    return CSVColumnDelimiter.fromString(extractedColumnDelimiter).getCharacter();
  }
}
