package amf.core.client.platform.validation;

import java.util.List;

/** Stand-in for the model library's validation report. */
public class AMFValidationReport {

  private final List<AMFValidationResult> results;

  public AMFValidationReport(List<AMFValidationResult> results) {
    this.results = results;
  }

  /**
   * Any finding fails conformance here; AMF's report still conforms with only warnings.
   */
  public boolean conforms() {
    return results.isEmpty();
  }

  public List<AMFValidationResult> results() {
    return results;
  }

  @Override
  public String toString() {
    return conforms() ? "conforms" : results.toString();
  }
}
