/*
 * Creates validator instances by reflection. ApexClassesValidator is built through its constructor
 * that takes a PartnerConnection and receives the stored connection. Every other class goes
 * through its no-argument constructor. Reflection failures are logged and rethrown as an unchecked
 * SalesforceRuntimeException carrying only the original message.
 */
package org.mule.modules.salesforce.validator;

import com.sforce.soap.partner.PartnerConnection;

import java.lang.reflect.InvocationTargetException;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.modules.salesforce.exception.SalesforceRuntimeException;
import org.mule.modules.salesforce.validator.dto.ApexClassesValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidatorFactory {
	private static final Logger logger = LoggerFactory.getLogger(ValidatorFactory.class);
	/**
	 * Null when the no-argument constructor is used, and an ApexClassesValidator created from such
	 * a factory then receives null.
	 */
	private PartnerConnection partnerConnection;

	public ValidatorFactory() {
		this(null);
	}

	public ValidatorFactory(PartnerConnection partnerConnection) {
		this.partnerConnection = partnerConnection;
	}

	/**
	 * Factory method to ensure appropriate configuration of validator
	 * instances.
	 */
	public <T extends Validator, E> Validator<E> newValidator(Class<T> clazz)
			throws SalesforceException {
		Validator<E> validator = null;
		try {
			// This is an identity check on the exact class, so a subclass of ApexClassesValidator
			// takes the no-argument path.
			if (clazz == ApexClassesValidator.class)
				validator = clazz.getConstructor(PartnerConnection.class)
						.newInstance(partnerConnection);
			else
				validator = clazz.newInstance();

			return validator;
		} catch (InstantiationException e) {
			logger.error("Failed instantiating validator instance", e);
			throw new SalesforceRuntimeException(e.getMessage());
		} catch (IllegalAccessException e) {
			logger.error("Failed instantiating validator instance", e);
			throw new SalesforceRuntimeException(e.getMessage());
		} catch (NoSuchMethodException e) {
			logger.error("Failed instantiating validator instance", e);
			throw new SalesforceRuntimeException(e.getMessage());
		} catch (InvocationTargetException e) {
			logger.error("Failed instantiating validator instance", e);
			throw new SalesforceRuntimeException(e.getMessage());
		}
	}
}
