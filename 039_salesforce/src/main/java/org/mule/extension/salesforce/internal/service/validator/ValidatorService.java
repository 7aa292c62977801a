package org.mule.extension.salesforce.internal.service.validator;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * It delegates to the Validator the process of validation for each POJO and it works
 * with the Errors to register the error messages produced
 *
 */
public class ValidatorService {

  private ValidatorFactory validatorFactory;

  public ValidatorService(final ValidatorFactory validatorFactory) {
    this.validatorFactory = validatorFactory;
  }

  /**
   * Answer with the validation result
   *
   * @param validatorClass a validator class implementation
   * @param object to be validated
   * @param <T> the validator class type
   * @param <E> type of the object to be validated
   * @throws SalesforceException if object does not pass any validation
   */
  public <T extends Validator, E> void validate(final Class<T> validatorClass, final E object) throws SalesforceException {
    // A fresh validator and a fresh Errors are made per call, so no state carries between
    // validations.
    Validator<E> validator = validatorFactory.newValidator(validatorClass);
    Errors errors = new Errors();

    // On failure the accumulated messages become the exception text. On success the method just
    // returns.
    if (!validator.validate(object, errors)) {
      throw new SalesforceException(errors.toString());
    }

  }
}
