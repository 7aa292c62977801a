package amf.core.client.platform;

import java.util.List;

import amf.core.client.platform.model.document.BaseUnit;
import amf.core.client.platform.validation.AMFValidationResult;

/** Stand-in for the model library's result: a unit and what was found wrong with it. */
public class AMFResult {

  private final BaseUnit baseUnit;
  private final List<AMFValidationResult> results;

  public AMFResult(BaseUnit baseUnit, List<AMFValidationResult> results) {
    this.baseUnit = baseUnit;
    this.results = results;
  }

  public BaseUnit baseUnit() {
    return baseUnit;
  }

  public boolean conforms() {
    return results.isEmpty();
  }

  public List<AMFValidationResult> results() {
    return results;
  }
}
