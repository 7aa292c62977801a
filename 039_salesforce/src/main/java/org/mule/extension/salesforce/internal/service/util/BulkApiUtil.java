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

import org.mule.extension.salesforce.api.bulk.ConcurrencyMode;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class used for Bulk related
 * JSON
 * CSV
 *
 */
public class BulkApiUtil {

  private static final Logger logger = LoggerFactory.getLogger(BulkApiUtil.class);

  private BulkApiUtil() {

  }

  /**
   * Serializes the whole list in memory and returns it as a stream. An empty list yields [].
   */
  public static InputStream createJsonFromMap(final List<Map<String, Object>> objects) throws IOException {
    final ObjectMapper objectMapper = new ObjectMapper();

    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    objectMapper.writeValue(byteArrayOutputStream, objects);

    return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
  }

  /**
   * Builds CSV with a header row from the first map's keys and one row per map, e.g. [{a=1, b=2}]
   * gives "a,b\n1,2\n". The list and its first map must not be empty, or get(0) or setCharAt(-1)
   * throws. Each row writes its values under the first map's keys, in their order. Values
   * containing a comma, quote or line break are quoted, and null becomes "null".
   */
  public static InputStream createCsvFromMap(final List<Map<String, Object>> objects) throws UnsupportedEncodingException {
    StringBuilder result = new StringBuilder();

    // get the headers
    for (final String key : objects.get(0).keySet()) {
      result = result.append(key);
      result = result.append(",");
    }

    // replace last comma with new line
    result.setCharAt(result.length() - 1, '\n');

    for (final Map<String, Object> currMap : objects) {

      for (final String key : objects.get(0).keySet()) {
        result = result.append(escapeCsvValue(currMap.get(key)));
        result = result.append(",");
      }
      // replace last comma with new line
      result.setCharAt(result.length() - 1, '\n');
    }

    return new ByteArrayInputStream(result.toString().getBytes("UTF-8"));
  }

  private static String escapeCsvValue(final Object value) {
    final String text = value == null ? "" : String.valueOf(value);
    if (text.indexOf(',') < 0 && text.indexOf('"') < 0 && text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
      return text;
    }
    return "\"" + text.replace("\"", "\"\"") + "\"";
  }


  /**
   * Maps each connector enum to the async enum by constant name, so the names must match or
   * valueOf throws IllegalArgumentException. A null argument leaves its field unset.
   */
  public static JobInfo createJobInfo(final OperationEnum operation, final String type, final String externalIdFieldName,
                                      final ContentType contentType, final ConcurrencyMode concurrencyMode) {
    final JobInfo jobInfo = new JobInfo();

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
   * A null request builds the job with only the operation and type.
   */
  public static JobInfo createJobInfo(final OperationEnum operation,
                                      final String type,
                                      final CreateJobRequest createJobRequest) {
    if (createJobRequest != null) {
      return createJobInfo(operation,
                           type,
                           createJobRequest.getExternalIdFieldName(),
                           createJobRequest.getContentType(),
                           createJobRequest.getConcurrencyMode());
    } else {
      return createJobInfo(operation, type, null, null, null);
    }
  }
}
