package amf.core.client.common.validation;

/** Stand-in for the model library's payload validation modes. */
public final class ValidationMode {

  private static final ValidationMode STRICT = new ValidationMode("strict");
  private final String name;

  private ValidationMode(String name) {
    this.name = name;
  }

  /**
   * Only strict mode exists here; the model library also offers ScalarRelaxedValidationMode.
   */
  public static ValidationMode StrictValidationMode() {
    return STRICT;
  }

  @Override
  public String toString() {
    return name;
  }
}
