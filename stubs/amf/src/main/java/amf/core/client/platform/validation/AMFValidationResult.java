package amf.core.client.platform.validation;

/** Stand-in for the model library's validation finding. */
public class AMFValidationResult {

  /**
   * Unlike AMF's finding, this one carries no severity level.
   */
  private final String message;
  private final String location;

  public AMFValidationResult(String message, String location) {
    this.message = message;
    this.location = location;
  }

  public String message() {
    return message;
  }

  public String location() {
    return location;
  }

  @Override
  public String toString() {
    return location == null ? message : location + ": " + message;
  }
}
