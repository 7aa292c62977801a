/*
 * Helpers that turn record lists into in-memory JSON or CSV streams for bulk uploads, and that
 * build JobInfo descriptors for bulk jobs from the connector's own enum types. The CSV writer
 * takes its header from the first record and reuses that key order for every row, passing each
 * value through escapeCsv. The two createJobInfo overloads meet in the five-argument form, which
 * copies only the non-null settings onto the JobInfo.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sforce.async.JobInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.api.bulk.ConcurrencyMode;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkApiUtil {
  private static final Logger logger = LoggerFactory.getLogger(BulkApiUtil.class);

  /**
   * Serializes the whole list as one JSON array into a byte buffer and returns a stream over those
   * bytes, so the full payload is held in memory.
   */
  public static InputStream createJsonFromMap(List<Map<String, Object>> objects) throws IOException {
    ObjectMapper objectMapper = new ObjectMapper();
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    objectMapper.writeValue(byteArrayOutputStream, objects);
    return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
  }

  // TODO: Try to increase the efficiency
  // Should handle the situation where different objects might not have the same fields
  // or the fields are mixed up
  public static InputStream createCsvFromMap(@NotNull final List<Map<String, Object>> objects)
      throws UnsupportedEncodingException {
    StringBuilder result = new StringBuilder();

    // The header comes from the first map's key order. An empty list makes objects.get(0) throw
    // IndexOutOfBoundsException.
    for (String key : objects.get(0).keySet()) {
      result = result.append(key);
      result = result.append(",");
    }
    // Overwrites the trailing comma with a newline. For keys a and b the header "a,b," becomes
    // "a,b\n". If the first map has no keys, the builder is empty and this throws
    // StringIndexOutOfBoundsException.
    result.setCharAt(result.length() - 1, '\n');

    // Each row writes its values under the header's keys, in the header's order.
    for (Map<String, Object> currMap : objects) {
      for (String key : objects.get(0).keySet()) {
        // A null value is written as an empty value.
        result = result.append(escapeCsv(currMap.get(key)));
        result = result.append(",");
      }
      // Same trailing-comma swap for each row. Keys missing from a row give empty cells, and keys
      // the first map lacks are not written.
      result.setCharAt(result.length() - 1, '\n');
    }

    return new ByteArrayInputStream(result.toString().getBytes("UTF-8"));
  }

  /**
   * Quotes a value only if it holds a comma, quote or line break, doubling any inner quotes. For
   * example, x,y becomes "x,y" and a"b becomes "a""b".
   */
  private static String escapeCsv(Object value) {
    String text = value == null ? "" : String.valueOf(value);
    if (text.indexOf(',') >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
      return "\"" + text.replace("\"", "\"\"") + "\"";
    }
    return text;
  }

  /**
   * Each connector enum is mapped to the async enum with the same constant name; valueOf throws
   * IllegalArgumentException if no such constant exists. Null arguments leave the matching JobInfo
   * field unset.
   */
  public static JobInfo createJobInfo(OperationEnum operation, String type, String externalIdFieldName, ContentType contentType,
                                      ConcurrencyMode concurrencyMode) {
    JobInfo jobInfo = new JobInfo();
    jobInfo.setObject(type);
    if (operation != null)
      jobInfo.setOperation(com.sforce.async.OperationEnum.valueOf(operation.name()));
    if (externalIdFieldName != null)
      jobInfo.setExternalIdFieldName(externalIdFieldName);
    if (contentType != null)
      jobInfo.setContentType(com.sforce.async.ContentType.valueOf(contentType.name()));
    if (concurrencyMode != null)
      jobInfo.setConcurrencyMode(com.sforce.async.ConcurrencyMode.valueOf(concurrencyMode.name()));

    return jobInfo;
  }

  public static JobInfo createJobInfo(OperationEnum operation, String type, CreateJobRequest createJobRequest) {
    // A null request yields a job with only the object and operation set.
    if (createJobRequest != null)
      return createJobInfo(operation,
                           type,
                           createJobRequest.getExternalIdFieldName(),
                           createJobRequest.getContentType(),
                           createJobRequest.getConcurrencyMode());
    else
      return createJobInfo(operation, type, null, null, null);
  }
}
