/*
 * Translates an async API AsyncExceptionCode into the connector's SalesforceErrorType through a
 * static table built once at class load. resolveAsyncErrorType is a plain lookup, so the table
 * alone decides the grouping into session, connectivity, request-data and input-structure errors.
 */
package org.mule.extension.salesforce.internal.service.exception.resolver;

import com.sforce.async.AsyncExceptionCode;

import java.util.HashMap;
import java.util.Map;

import org.mule.extension.salesforce.api.error.SalesforceErrorType;

/**
 * This class resolves async exception code to Salesforce error type.
 */
public class AsyncExceptionResolver {

  /**
   * Holds 19 entries in four groups; the map is written only in the static block and read only by
   * resolveAsyncErrorType.
   */
  private static Map<AsyncExceptionCode, SalesforceErrorType> exceptionCodeToErrorTypeMapping = new HashMap<>();

  static {
    exceptionCodeToErrorTypeMapping
      .put(AsyncExceptionCode.InvalidSessionId, SalesforceErrorType.INVALID_SESSION);
    // A Timeout is classed with invalid sessions rather than with connectivity, so it gets the
    // same error type as an expired or bad session id.
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.Timeout, SalesforceErrorType.INVALID_SESSION);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidUrl, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidUser, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping
      .put(AsyncExceptionCode.TooManyLockFailure, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidVersion, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.HttpsRequired, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.ExceededQuota, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping
      .put(AsyncExceptionCode.FeatureNotEnabled, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping
      .put(AsyncExceptionCode.InvalidOperation, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidJob, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping
      .put(AsyncExceptionCode.InvalidJobState, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidBatch, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping
      .put(AsyncExceptionCode.ClientInputError, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping
      .put(AsyncExceptionCode.UnsupportedContentType, SalesforceErrorType.INVALID_REQUEST_DATA);
    // Unknown and InternalServerError map to INVALID_REQUEST_DATA, so server-side failures surface
    // as request-data errors.
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.Unknown, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping
      .put(AsyncExceptionCode.InternalServerError, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping
      .put(AsyncExceptionCode.InvalidEntity, SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidXml,
                                        SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA);
  }

  /**
   * Returns null for any code absent from the table, and for a null code, since HashMap.get
   * accepts null keys; a code not listed above yields null rather than a default type, so callers
   * must handle a null result.
   */
  public static SalesforceErrorType resolveAsyncErrorType(AsyncExceptionCode exceptionCode) {
    return exceptionCodeToErrorTypeMapping.get(exceptionCode);
  }
}
