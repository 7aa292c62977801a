package org.mule.sdk.api.data.sample;

/** Stand-in for the host's failure to give sample data. */
public class SampleDataException extends Exception {

  public static final String CONNECTION_FAILURE = "CONNECTION_FAILURE";
  public static final String NO_DATA_AVAILABLE = "NO_DATA_AVAILABLE";
  public static final String UNKNOWN = "UNKNOWN";

  private final String failureCode;

  public SampleDataException(String message, String failureCode) {
    super(message);
    this.failureCode = failureCode;
  }

  public SampleDataException(String message, String failureCode, Throwable cause) {
    super(message, cause);
    this.failureCode = failureCode;
  }

  public String getFailureCode() {
    return failureCode;
  }
}
