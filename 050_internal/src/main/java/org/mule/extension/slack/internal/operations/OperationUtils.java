/*
 * Wraps an input stream in a TypedValue labelled with the JSON string data type.
 */
package org.mule.extension.slack.internal.operations;

import java.io.InputStream;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;

public final class OperationUtils {

  /**
   * The stream is not read here; only the data type label is attached.
   */
  public static TypedValue<InputStream> asJson(InputStream view) {
    return new TypedValue<>(view, DataType.JSON_STRING);
  }
}
