package org.mule.extension.salesforce.internal.model.exception.handling;

import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.CONNECTIVITY;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.INVALID_INPUT;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.INVALID_RESPONSE;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.LIMIT_EXCEEDED;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.TIMEOUT;

import org.mule.extension.salesforce.internal.error.SalesforceErrorType;

/**
 * The exception codes of the Bulk API (as {@link com.sforce.async.AsyncExceptionCode} names them) and the error type each
 * gives; codes without one are reported as plain Salesforce errors.
 */
public enum BulkApiV1ErrorMappingType {
  Unknown(null),
  InvalidSessionId(CONNECTIVITY),
  InvalidOperation(INVALID_INPUT),
  InvalidUrl(INVALID_INPUT),
  InvalidUser(CONNECTIVITY),
  InvalidXml(INVALID_INPUT),
  FeatureNotEnabled(INVALID_INPUT),
  ExceededQuota(LIMIT_EXCEEDED),
  InvalidJob(INVALID_INPUT),
  InvalidJobState(INVALID_INPUT),
  InvalidBatch(INVALID_INPUT),
  InternalServerError(INVALID_RESPONSE),
  ClientInputError(INVALID_INPUT),
  Timeout(TIMEOUT),
  TooManyLockFailure(LIMIT_EXCEEDED),
  InvalidVersion(INVALID_INPUT),
  HttpsRequired(INVALID_INPUT),
  UnsupportedContentType(INVALID_INPUT),
  InvalidEntity(INVALID_INPUT),
  TransactionSecurityBlock(null),
  TransactionSecurityInternalError(null),
  TransactionSecurityDeveloperError(null);

  private final SalesforceErrorType errorType;

  BulkApiV1ErrorMappingType(SalesforceErrorType errorType) {
    this.errorType = errorType;
  }

  /**
   * The error type of a Bulk API exception code; null for a code that has none.
   */
  public static SalesforceErrorType getSalesforceErrorType(String exceptionCode) {
    for (BulkApiV1ErrorMappingType type : values()) {
      if (type.name().equals(exceptionCode)) {
        return type.errorType;
      }
    }
    return null;
  }
}
