/*
 * Translates Bulk API async error codes from the Salesforce client library into the connector's
 * SalesforceErrorType values. A static table is filled once when the class loads. It puts the
 * session and timeout codes under INVALID_SESSION, the URL, user, lock, version, HTTPS, quota and
 * feature codes under CONNECTIVITY, and the operation, job, batch, input, content-type, unknown
 * and server codes under INVALID_REQUEST_DATA. The entity and XML codes go under
 * INVALID_STRUCTURE_FOR_INPUT_DATA. resolveAsyncErrorType is a plain lookup into that table and
 * does no further classification.
 */
package org.mule.extension.salesforce.internal.service.exception.resolver;

import static com.sforce.async.AsyncExceptionCode.ClientInputError;
import static com.sforce.async.AsyncExceptionCode.ExceededQuota;
import static com.sforce.async.AsyncExceptionCode.FeatureNotEnabled;
import static com.sforce.async.AsyncExceptionCode.HttpsRequired;
import static com.sforce.async.AsyncExceptionCode.InternalServerError;
import static com.sforce.async.AsyncExceptionCode.InvalidBatch;
import static com.sforce.async.AsyncExceptionCode.InvalidEntity;
import static com.sforce.async.AsyncExceptionCode.InvalidJob;
import static com.sforce.async.AsyncExceptionCode.InvalidJobState;
import static com.sforce.async.AsyncExceptionCode.InvalidOperation;
import static com.sforce.async.AsyncExceptionCode.InvalidSessionId;
import static com.sforce.async.AsyncExceptionCode.InvalidUrl;
import static com.sforce.async.AsyncExceptionCode.InvalidUser;
import static com.sforce.async.AsyncExceptionCode.InvalidVersion;
import static com.sforce.async.AsyncExceptionCode.InvalidXml;
import static com.sforce.async.AsyncExceptionCode.Timeout;
import static com.sforce.async.AsyncExceptionCode.TooManyLockFailure;
import static com.sforce.async.AsyncExceptionCode.Unknown;
import static com.sforce.async.AsyncExceptionCode.UnsupportedContentType;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.CONNECTIVITY;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_REQUEST_DATA;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_SESSION;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA;

import com.sforce.async.AsyncExceptionCode;

import java.util.HashMap;
import java.util.Map;

import org.mule.extension.salesforce.api.error.SalesforceErrorType;

public class AsyncExceptionResolver {

  /**
   * Private so that no instances are made; the class is used only through its static lookup.
   */
  private AsyncExceptionResolver() {}

  /**
   * Filled only by the static block below, so every mapping must be added there to be resolvable.
   */
  private static Map<AsyncExceptionCode, SalesforceErrorType> exceptionCodeToErrorTypeMapping = new HashMap<>();

  static {
    exceptionCodeToErrorTypeMapping.put(InvalidSessionId, INVALID_SESSION);
    // Timeout is grouped with session errors rather than with connectivity, so a timed-out call is
    // reported as INVALID_SESSION.
    exceptionCodeToErrorTypeMapping.put(Timeout, INVALID_SESSION);
    exceptionCodeToErrorTypeMapping.put(InvalidUrl, CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(InvalidUser, CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(TooManyLockFailure, CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(InvalidVersion, CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(HttpsRequired, CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(ExceededQuota, CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(FeatureNotEnabled, CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(InvalidOperation, INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(InvalidJob, INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(InvalidJobState, INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(InvalidBatch, INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(ClientInputError, INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(UnsupportedContentType, INVALID_REQUEST_DATA);
    // Unknown and InternalServerError are both reported as INVALID_REQUEST_DATA, the same as the
    // client-side job and batch errors above.
    exceptionCodeToErrorTypeMapping.put(Unknown, INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(InternalServerError, INVALID_REQUEST_DATA);
    // Only these two codes resolve to INVALID_STRUCTURE_FOR_INPUT_DATA.
    exceptionCodeToErrorTypeMapping.put(InvalidEntity, INVALID_STRUCTURE_FOR_INPUT_DATA);
    exceptionCodeToErrorTypeMapping.put(InvalidXml, INVALID_STRUCTURE_FOR_INPUT_DATA);
  }

  /**
   * Returns the mapped type, for example ExceededQuota gives CONNECTIVITY and InvalidXml gives
   * INVALID_STRUCTURE_FOR_INPUT_DATA. HashMap.get returns null for any code not put in the table
   * and for a null code, so callers must handle a null result.
   */
  public static SalesforceErrorType resolveAsyncErrorType(AsyncExceptionCode exceptionCode) {
    return exceptionCodeToErrorTypeMapping.get(exceptionCode);
  }
}
