package org.mule.runtime.ast.api.validation;

import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;

/** Stand-in for the host's finding of a validation: the element, the parameter (may be null) and the message. */
public final class ValidationResultItem {

  private final ComponentAst component;
  private final ComponentParameterAst parameter;
  private final Validation validation;
  private final String message;

  private ValidationResultItem(ComponentAst component, ComponentParameterAst parameter, Validation validation,
                               String message) {
    this.component = component;
    this.parameter = parameter;
    this.validation = validation;
    this.message = message;
  }

  public static ValidationResultItem create(ComponentAst component, ComponentParameterAst parameter,
                                            Validation validation, String message) {
    return new ValidationResultItem(component, parameter, validation, message);
  }

  public ComponentAst getComponent() {
    return component;
  }

  public ComponentParameterAst getParameter() {
    return parameter;
  }

  public Validation getValidation() {
    return validation;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return validation.getLevel() + " " + component.getIdentifier() + ": " + message;
  }
}
