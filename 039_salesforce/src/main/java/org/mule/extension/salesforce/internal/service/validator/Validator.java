package org.mule.extension.salesforce.internal.service.validator;

/**
 *
 * @param <T> object type to be validated
 */
public interface Validator<T> {

  /**
   * It will check the logical required fields that might be dependent on other fields
   *
   * @param target object to received cross validations of id, object and constraints fields
   * @param errors accumulated errors messages
   * @return true if validate object and false other way
   */
  boolean validate(T target, Errors errors);
}
