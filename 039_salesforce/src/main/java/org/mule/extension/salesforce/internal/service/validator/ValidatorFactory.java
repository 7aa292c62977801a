package org.mule.extension.salesforce.internal.service.validator;

import com.sforce.soap.partner.PartnerConnection;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidatorFactory {

  private static final Logger logger = LoggerFactory.getLogger(ValidatorFactory.class);

  private PartnerConnection partnerConnection;


  public ValidatorFactory() {
    this(null);
  }

  public ValidatorFactory(PartnerConnection partnerConnection) {
    this.partnerConnection = partnerConnection;
  }

  /**
   * Answer new validator instance of a specific class
   *
   * @param clazz to be instantiated
   * @param <T> the class that implements the Validator interface
   * @param <E> type of the object the validator checks
   * @return the validator instance
   * @throws SalesforceException if causes any reflection exception
   */
  public <T extends Validator, E> Validator<E> newValidator(final Class<T> clazz) throws SalesforceException {
    // The class needs an accessible no-argument constructor. A new instance is made on every call.
    Validator<E> validator = null;

    try {
      // The cast is unchecked, so the validator's real target type is not verified here.
      validator = (Validator<E>) clazz.newInstance();

      return validator;
    } catch (InstantiationException e) {
      logger.error("Failed instantiating validator instance", e);
      // The full exception is logged here, and only its message is carried in the
      // SalesforceException.
      throw new SalesforceException(e.getMessage());
    } catch (IllegalAccessException e) {
      logger.error("Failed instantiating validator instance", e);
      throw new SalesforceException(e.getMessage());
    }
  }
}
