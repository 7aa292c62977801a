/*
 * Sorts the codes of Salesforce asynchronous (Bulk API) exceptions into the connector's own error
 * types. A fixed table is filled once, when the class is initialised, and a single static lookup
 * then reads from it. Several codes share one error type. For example, every code from
 * InvalidVersion through InternalServerError yields INVALID_REQUEST_DATA. No instances can be
 * made, and callers only call the lookup. Callers must handle a null result for any code the table
 * does not list.
 */
package org.mule.extension.salesforce.internal.service.exception.resolver;

import com.sforce.async.AsyncExceptionCode;

import java.util.HashMap;
import java.util.Map;

import org.mule.extension.salesforce.internal.error.SalesforceErrorType;

public class AsyncExceptionResolver {

  /**
   * Written only inside the static initialiser below. Class initialisation completes before any
   * call to the lookup, so every later read sees the full table.
   */
  private static Map<AsyncExceptionCode, SalesforceErrorType> exceptionCodeToErrorTypeMapping =
      new HashMap<AsyncExceptionCode, SalesforceErrorType>();
  static {
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidSessionId, SalesforceErrorType.INVALID_SESSION);
    // A timeout is grouped with an invalid session rather than with connectivity, so callers treat
    // it the same way as an expired session.
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.Timeout, SalesforceErrorType.INVALID_SESSION);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidUrl, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidUser, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.TooManyLockFailure, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.HttpsRequired, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.ExceededQuota, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.FeatureNotEnabled, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidVersion, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidOperation, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidJob, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidJobState, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidBatch, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.ClientInputError, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.UnsupportedContentType, SalesforceErrorType.INVALID_REQUEST_DATA);
    // Unknown and InternalServerError fall under INVALID_REQUEST_DATA, not CONNECTIVITY, so
    // server-side failures are reported as request problems.
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.Unknown, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InternalServerError, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidEntity, SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidXml, SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA);
  }

  /**
   * Left empty and private because the class exposes only static state and a static method.
   */
  private AsyncExceptionResolver() {

  }

  /**
   * Looks the code up in the table. A code that was never put, or a null argument, yields null
   * from HashMap.get, not a default type.
   */
  public static SalesforceErrorType resolveAsyncErrorType(AsyncExceptionCode exceptionCode) {
    return exceptionCodeToErrorTypeMapping.get(exceptionCode);
  }
}
