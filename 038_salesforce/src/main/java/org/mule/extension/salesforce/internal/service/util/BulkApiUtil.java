/*
 * Turns lists of maps into JSON or CSV byte streams for Bulk API jobs, maps connector job settings
 * onto the async library's JobInfo, and parses lines of Bulk API v2 result files. Each parsing
 * method takes a column delimiter, which resolveV2JobColumnDelimiter recovers from the result
 * header, so that method is called first and its output passed to getJobSuccessfulRecordResult or
 * getJobFailedRecordResult. Every method is static and holds no state, and each payload is built
 * fully in memory.
 */
package org.mule.extension.salesforce.internal.service.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sforce.async.JobInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.mule.extension.salesforce.api.bulk.ConcurrencyMode;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.JobFailedRecordResults;
import org.mule.extension.salesforce.api.bulk.JobSuccessfulRecordResult;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.runtime.core.api.util.StringUtils;

public class BulkApiUtil {

  private BulkApiUtil() {

  }

  /**
   * Jackson writes the whole list into a byte buffer, and the buffer is then wrapped as a stream,
   * so the stream exists only after serialization finishes.
   */
  public static InputStream createJsonFromMap(List<Map<String, Object>> objects) throws IOException {
    ObjectMapper objectMapper = new ObjectMapper();
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    objectMapper.writeValue(byteArrayOutputStream, objects);
    return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
  }

  /**
   * Header and column order come from the first map's key set, and every row is read with those
   * keys: keys missing from a later map give empty values, and extra keys are dropped. For
   * example, [{a=1, b="x,y"}] gives "a,b\n1,\"x,y\"\n". An empty list throws
   * IndexOutOfBoundsException from get(0).
   */
  public static InputStream createCsvFromMap(final List<Map<String, Object>> objects)
      throws UnsupportedEncodingException {
    StringBuilder result = new StringBuilder();
    // loop through column names.
    for (String key : objects.get(0).keySet()) {
      result = result.append(key);
      result = result.append(",");
    }
    // Turns the trailing comma into the line break that ends the header, so no delimiter is left
    // at the end of the line.
    result.setCharAt(result.length() - 1, '\n');

    for (Map<String, Object> currMap : objects) {
      for (String key : objects.get(0).keySet()) {
        // Values are written with String.valueOf semantics and are quoted only when they contain a
        // comma, quote or line break; a null value is written as an empty value.
        result = result.append(toCsvValue(currMap.get(key)));
        result = result.append(",");
      }
      result.setCharAt(result.length() - 1, '\n');
    }
    return new ByteArrayInputStream(result.toString().getBytes("UTF-8"));
  }

  /**
   * Embedded quotes are doubled inside the outer quotes: the value He said "hi" becomes "He said
   * ""hi""".
   */
  private static String toCsvValue(Object value) {
    String text = value == null ? "" : String.valueOf(value);
    if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
      return "\"" + text.replace("\"", "\"\"") + "\"";
    }
    return text;
  }

  /**
   * Each connector enum is mapped by constant name through valueOf, which throws
   * IllegalArgumentException if the async enum has no constant of that name. A null argument
   * leaves its JobInfo field unset.
   */
  public static JobInfo createJobInfo(OperationEnum operation, String type, String externalIdFieldName,
                                      ContentType contentType, ConcurrencyMode concurrencyMode) {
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

  /**
   * With a null request, only the object type and operation are set.
   */
  public static JobInfo createJobInfo(OperationEnum operation, String type, CreateJobRequest createJobRequest) {
    if (createJobRequest != null) {
      return createJobInfo(operation, type, createJobRequest.getExternalIdFieldName(),
                           createJobRequest.getContentType(), createJobRequest.getConcurrencyMode());
    }
    return createJobInfo(operation, type, null, null, null);
  }

  /**
   * Returns null for the header row. Otherwise column 0 becomes the Id and column 1 the created
   * flag, with all double quotes removed. For example, "001x","true" with delimiter "," gives Id
   * 001x and created true. Boolean.valueOf gives false for any text other than "true" in any case,
   * and a line with fewer than two columns throws ArrayIndexOutOfBoundsException.
   */
  public static JobSuccessfulRecordResult getJobSuccessfulRecordResult(String line, String csvColumnDelimiter) {
    JobSuccessfulRecordResult jobSuccessfulRecordResult = null;
    // The header row begins with "sf__Id", which this prefix matches.
    if (!line.startsWith("\"sf_")) {
      // \Q and \E make split treat the delimiter literally, so characters such as | or ^ are not
      // read as regex syntax.
      String[] strings = line.split("\\Q" + csvColumnDelimiter + "\\E");
      jobSuccessfulRecordResult = new JobSuccessfulRecordResult();
      jobSuccessfulRecordResult.setId(strings[0].replace("\"", ""));
      jobSuccessfulRecordResult.setCreated(Boolean.valueOf(strings[1].replace("\"", "")));
    }

    return jobSuccessfulRecordResult;
  }

  /**
   * Works like the successful-record parser, except column 1 is kept as the error message.
   * Pattern.quote gives the same literal split as \Q and \E.
   */
  public static JobFailedRecordResults getJobFailedRecordResult(String line, String csvColumnDelimiter) {
    JobFailedRecordResults jobFailedRecordResults = null;
    if (!line.startsWith("\"sf_")) {
      String[] strings = line.split(Pattern.quote(csvColumnDelimiter));
      jobFailedRecordResults = new JobFailedRecordResults();
      jobFailedRecordResults.setId(strings[0].replace("\"", ""));
      jobFailedRecordResults.setErrorMessage(strings[1].replace("\"", ""));
    }

    return jobFailedRecordResults;
  }

  /**
   * Extracts the value between sf_Id and sf_Created (or sf_Id and sf_Error) from the response, finds and return the column
   * delimiter character based on the extracted value.
   * For example,
   * 1) for the extracted value of ", returns the Comma Character, ,
   * 2) for the extracted value of `, returns the Backquote Character, `
   *
   * @param apiResponse the successful job info from the response
   * @return the CSV column delimiter for the Job Info
   */
  public static String resolveV2JobColumnDelimiter(String apiResponse) {
    // A blank response falls back to comma.
    if (StringUtils.isBlank(apiResponse)) {
      return CSVColumnDelimiter.COMMA.getCharacter();
    }

    String extractedColumnDelimiter;
    // A successful-result header has sf__Created right after sf__Id, while a failed-result header
    // has sf__Error. The text between the two quoted names is the delimiter, as in
    // "sf__Id","sf__Created", which yields ",".
    if (apiResponse.contains("sf__Created")) {
      extractedColumnDelimiter =
          org.apache.commons.lang3.StringUtils.substringBetween(apiResponse, "\"sf__Id\"", "\"sf__Created\"");
    } else {
      extractedColumnDelimiter =
          org.apache.commons.lang3.StringUtils.substringBetween(apiResponse, "\"sf__Id\"", "\"sf__Error\"");
    }
    // If a marker is missing, substringBetween returns null, and fromString maps null or any
    // unknown text to COMMA.
    return CSVColumnDelimiter.fromString(extractedColumnDelimiter).getCharacter();
  }

}
