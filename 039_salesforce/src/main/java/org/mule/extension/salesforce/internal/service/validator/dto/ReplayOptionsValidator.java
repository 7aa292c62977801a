package org.mule.extension.salesforce.internal.service.validator.dto;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * Validator class for receiver configurations.
 *
 */
public class ReplayOptionsValidator {

  private ReplayOptionsValidator() {
  }


  /**
   * replayId validation
   *
   * @param value replayId to be validated
   * @return the replayId as a {@link Long}
   * @throws SalesforceException in case the value is not a valid replayId
   */
  public static Long validateReplayId(String value) throws SalesforceException {
    Long replayId;
    try {
      // Null, non-numeric and out-of-range input all throw NumberFormatException, which is
      // reported as non-numeric.
      replayId = Long.valueOf(value);
    } catch (NumberFormatException e) {
      throw new SalesforceException("ReplayId must be numeric.");
    }

    // -2, -1 and every non-negative value pass; only values below -2 fail.
    if (replayId < -2L) {
      throw new SalesforceException("ReplayId is invalid");
    }

    return replayId;
  }


}
