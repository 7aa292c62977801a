package org.mule.modules.salesforce.validator;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * Stateless validation service Note:- Each Validator needs to associated to it
 * differently initialised object and hence we have ValidatorFactory
 *
 */

public class ValidatorService {

	private ValidatorFactory validatorFactory;

	public ValidatorService(ValidatorFactory validatorFactory) {
		this.validatorFactory = validatorFactory;
	}

	/**
	 * Each call gets a fresh validator and a fresh Errors. A false result throws with the
	 * collected errors as the message.
	 */
	public <T extends Validator, E> void validate(Class<T> validatorClass,
			E object) throws SalesforceException {
		Validator<E> validator = validatorFactory.newValidator(validatorClass);
		Errors errors = new Errors();

		if (!validator.validate(object, errors)) {
			throw new SalesforceException(errors.toString());
		}
	}
}
