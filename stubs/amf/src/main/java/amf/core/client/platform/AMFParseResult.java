package amf.core.client.platform;

import java.util.List;

import amf.core.client.platform.model.document.BaseUnit;
import amf.core.client.platform.validation.AMFValidationResult;
import amf.core.internal.remote.Spec;

/** Stand-in for the model library's parse result: the unit, the spec it was read as, and the findings. */
public class AMFParseResult extends AMFResult {

  private final Spec spec;

  public AMFParseResult(BaseUnit baseUnit, Spec spec, List<AMFValidationResult> results) {
    super(baseUnit, results);
    this.spec = spec;
  }

  public Spec sourceSpec() {
    return spec;
  }
}
