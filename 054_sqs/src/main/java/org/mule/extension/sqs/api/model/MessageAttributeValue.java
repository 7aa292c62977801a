/*
 * One message attribute. dataType names its kind, and stringValue or binaryValue holds the value;
 * both are optional and null when unset.
 */
package org.mule.extension.sqs.api.model;

import java.io.InputStream;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * A custom message attribute: a string or binary value and its data type (String, Number, Binary).
 */
public class MessageAttributeValue {

  @Parameter
  @Optional
  private String stringValue;

  @Parameter
  @Optional
  private InputStream binaryValue;

  /**
   * dataType is the only required parameter of this type.
   */
  @Parameter
  private String dataType;

  public MessageAttributeValue() {}

  public MessageAttributeValue(String stringValue, InputStream binaryValue, String dataType) {
    this.stringValue = stringValue;
    this.binaryValue = binaryValue;
    this.dataType = dataType;
  }

  public String getStringValue() {
    return stringValue;
  }

  public InputStream getBinaryValue() {
    return binaryValue;
  }

  public String getDataType() {
    return dataType;
  }
}
