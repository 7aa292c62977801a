package org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime;

/**
 * An operation of an Apex SOAP class: the path of the class's endpoint and the operation's name.
 */
public class CallDefinition {

  private static final String SEPARATOR = "||";

  private final String endpointPath;
  private final String operationName;

  public CallDefinition(String endpointPath, String operationName) {
    this.endpointPath = endpointPath;
    this.operationName = operationName;
  }

  /**
   * The call that a DataSense key "endpointPath||operationName" names.
   */
  public static CallDefinition parseDatasenseKey(String key) {
    int separator = key.indexOf(SEPARATOR);
    if (separator < 0) {
      throw new IllegalArgumentException("Invalid key, expected endpointPath||operationName: " + key);
    }
    return new CallDefinition(key.substring(0, separator), key.substring(separator + SEPARATOR.length()));
  }

  public String getEndpointPath() {
    return endpointPath;
  }

  public String getOperationName() {
    return operationName;
  }
}
