package org.mule.extension.kerberos.internal.validation;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.runtime.ast.api.util.ComponentAstPredicatesFactory;
import org.mule.runtime.ast.api.util.MuleAstUtils;
import org.mule.runtime.ast.api.validation.Validation;
import org.mule.runtime.ast.api.validation.ValidationResultItem;

/**
 * Validation for Kerberos Proxy Authentication configurations.
 * Ensures required parameters are present and valid.
 */
public class KerberosProxyAuthenticationValidation implements Validation {

  private static final ComponentIdentifier KERBEROS_PROXY_AUTH_ID =
      ComponentIdentifier.buildFromStringRepresentation("kerberos:proxy-authentication");

  @Override
  public String getName() {
    return "Kerberos Proxy Authentication validation";
  }

  @Override
  public String getDescription() {
    return "Validates Kerberos proxy authentication configuration parameters";
  }

  @Override
  public Level getLevel() {
    return Level.ERROR;
  }

  @Override
  public Predicate<List<ComponentAst>> applicable() {
    // Applies only to kerberos:proxy-authentication elements.
    return ComponentAstPredicatesFactory.currentElemement(
        ComponentAstPredicatesFactory.equalsNamespace("kerberos")
            .and(ComponentAstPredicatesFactory.equalsIdentifier(KERBEROS_PROXY_AUTH_ID))
    );
  }

  /**
   * Checks run in the order host, port, principal, realm, authentication method. They stop at the
   * first failure, so at most one error is reported per component.
   */
  @Override
  public Optional<ValidationResultItem> validate(ComponentAst componentAst, ArtifactAst artifactAst) {
    // Validate host parameter
    Optional<ValidationResultItem> hostValidation = validateRequiredParameter(componentAst, "host");
    if (hostValidation.isPresent()) {
      return hostValidation;
    }

    // Validate port parameter
    Optional<ValidationResultItem> portValidation = validatePort(componentAst);
    if (portValidation.isPresent()) {
      return portValidation;
    }

    // Validate principal parameter
    Optional<ValidationResultItem> principalValidation = validateRequiredParameter(componentAst, "principal");
    if (principalValidation.isPresent()) {
      return principalValidation;
    }

    // Validate realm parameter
    Optional<ValidationResultItem> realmValidation = validateRequiredParameter(componentAst, "realm");
    if (realmValidation.isPresent()) {
      return realmValidation;
    }

    // Validate authentication method
    Optional<ValidationResultItem> authMethodValidation = validateAuthenticationMethod(componentAst);
    if (authMethodValidation.isPresent()) {
      return authMethodValidation;
    }

    return Optional.empty();
  }

  /**
   * Validates that a required parameter is present and not empty.
   *
   * @param componentAst the component to validate
   * @param paramName the name of the parameter to check
   * @return an error item if validation fails, empty otherwise
   */
  private Optional<ValidationResultItem> validateRequiredParameter(ComponentAst componentAst, String paramName) {
    // Parameters are matched by model name, and the first match wins.
    ComponentParameterAst parameterAst = componentAst.getParameters().stream()
        .filter(p -> paramName.equals(p.getModel().getName()))
        .findFirst()
        .orElse(null);

    // A whitespace-only value counts as missing. The result item may carry a null parameter.
    if (parameterAst == null || isBlank(parameterAst.getRawValue())) {
      return Optional.of(ValidationResultItem.create(
          componentAst,
          parameterAst,
          this,
          String.format("Parameter '%s' is required", paramName)
      ));
    }

    return Optional.empty();
  }

  /**
   * Validates that the port parameter is a valid number within acceptable range.
   * Skips validation if the port value contains property placeholders (e.g., ${...}).
   *
   * @param componentAst the component to validate
   * @return an error item if validation fails, empty otherwise
   */
  private Optional<ValidationResultItem> validatePort(ComponentAst componentAst) {
    ComponentParameterAst portParam = componentAst.getParameters().stream()
        .filter(p -> "port".equals(p.getModel().getName()))
        .findFirst()
        .orElse(null);

    if (portParam == null) {
      return Optional.of(ValidationResultItem.create(
          componentAst,
          portParam,
          this,
          "Parameter 'port' is required"
      ));
    }

    String rawValue = portParam.getRawValue();
    // An empty string is not caught here. It reaches parseInt and is reported as not a valid
    // number.
    if (rawValue == null) {
      return Optional.of(ValidationResultItem.create(
          componentAst,
          portParam,
          this,
          "Parameter 'port' is required"
      ));
    }

    // A placeholder is resolved only at runtime, so neither its format nor its range can be
    // checked now.
    if (MuleAstUtils.hasPropertyPlaceholder(rawValue)) {
      // Skip validation for property placeholders
      return Optional.empty();
    }

    try {
      // parseInt accepts "080" and "+80", but rejects " 80". An overflowing value such as
      // "99999999999" produces the "valid number" message, not the range message.
      int port = Integer.parseInt(rawValue);
      if (port < 1 || port > 65535) {
        return Optional.of(ValidationResultItem.create(
            componentAst,
            portParam,
            this,
            String.format("Port must be between 1 and 65535, but was %d", port)
        ));
      }
    } catch (NumberFormatException e) {
      return Optional.of(ValidationResultItem.create(
          componentAst,
          portParam,
          this,
          String.format("Port must be a valid number, but was '%s'", rawValue)
      ));
    }

    return Optional.empty();
  }

  /**
   * Validates the authentication method configuration.
   * When useTicketCache is true, keytab is not required.
   * When useTicketCache is false (or not set), keytab becomes mandatory.
   *
   * @param componentAst the component to validate
   * @return an error item if validation fails, empty otherwise
   */
  private Optional<ValidationResultItem> validateAuthenticationMethod(ComponentAst componentAst) {
    ComponentParameterAst useTicketCacheParam = componentAst.getParameters().stream()
        .filter(p -> "useTicketCache".equals(p.getModel().getName()))
        .findFirst()
        .orElse(null);

    ComponentParameterAst keytabPathParam = componentAst.getParameters().stream()
        .filter(p -> "keytabPath".equals(p.getModel().getName()))
        .findFirst()
        .orElse(null);

    String useTicketCacheValue = useTicketCacheParam != null ? useTicketCacheParam.getRawValue() : null;

    // If useTicketCache is not true and not a property placeholder, keytabPath becomes mandatory
    if (!"true".equals(useTicketCacheValue)
        && (useTicketCacheValue == null || !MuleAstUtils.hasPropertyPlaceholder(useTicketCacheValue))) {
      if (keytabPathParam == null || isBlank(keytabPathParam.getRawValue())) {
        // keytabPathParam is null when the parameter is absent.
        return Optional.of(ValidationResultItem.create(
            componentAst,
            keytabPathParam,
            this,
            "Keytab path is required when not using ticket cache (useTicketCache=false or default)"
        ));
      }
    }

    return Optional.empty();
  }

  /**
   * Checks if a string value is null or empty after trimming.
   *
   * @param value the string to check
   * @return true if the string is null or empty
   */
  private boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }
}
