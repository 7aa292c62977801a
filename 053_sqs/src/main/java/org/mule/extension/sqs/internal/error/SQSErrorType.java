/*
 * Lists every error type the connector can raise. SQSErrorTypeProvider declares all of these
 * constants, and SQSExceptionHandler maps an Amazon SQS error code to a constant whose name
 * exactly equals that code with each dot replaced by an underscore. Because of this, renaming a
 * constant silently sends its service error to UNKNOWN.
 */
package org.mule.extension.sqs.internal.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * This class represents an extension error, the operations exceptions will be grouped by these errors.
 */
public enum SQSErrorType implements ErrorTypeDefinition<SQSErrorType> {

  AccessDenied,
  AuthFailure,
  /**
   * For example, the code "AWS.SimpleQueueService.InternalError" becomes
   * "AWS_SimpleQueueService_InternalError" and matches this constant.
   */
  AWS_SimpleQueueService_InternalError,
  AWS_SimpleQueueService_NonExistentQueue,
  AWS_SimpleQueueService_QueueDeletedRecently,
  AWS_SimpleQueueService_QueueNameExists,
  ConflictingQueryParameter,
  ElementNotSigned,
  InternalError,
  InvalidAccessKeyId,
  InvalidAction,
  InvalidAddress,
  InvalidAttributeName,
  InvalidHttpRequest,
  InvalidMessageContents,
  InvalidParameterCombination,
  InvalidParameterValue,
  InvalidQueryParameter,
  InvalidRequest,
  InvalidSecurity,
  InvalidSecurityToken,
  MalformedSOAPSignature,
  MalformedVersion,
  MessageTooLong,
  MissingClientTokenId,
  MissingCredentials,
  MissingParameter,
  NoSuchVersion,
  NotAuthorizedToUseVersion,
  ReadCountOutOfRange,
  RequestExpired,
  RequestThrottled,
  ServiceUnavailable,
  SOAP11IncorrectDateFormat,
  SOAP11MissingAction,
  SoapBodyMissing,
  SoapEnvelopeMissing,
  SoapEnvelopeParseError,
  UnknownEnvelopeNamespace,
  WSSecurityCorruptSignedInfo,
  WSSecurityCreatedDateIncorrectFormat,
  WSSecurityEncodingTypeError,
  WSSecurityExpiresDateIncorrectFormat,
  WSSecurityIncorrectValuetype,
  WSSecurityMissingValuetype,
  WSSecurityMultipleCredentialError,
  WSSecurityMultipleX509Error,
  WSSecuritySignatureError,
  WSSecuritySignatureMissing,
  WSSecuritySignedInfoMissing,
  WSSecurityTimestampExpired,
  WSSecurityTimestampExpiresMissing,
  WSSecurityTimestampMissing,
  WSSecurityX509CertCredentialError,
  X509ParseError,

  /**
   * The handler can also match these names if a service error code happens to equal one of them.
   */
  UNDEFINED_QUEUEURL,
  RECEIVEMESSAGES_DISCONNECTION,
  RECEIVEMESSAGES_UNKNOWNERROR,

  /**
   * Fallback for non-SQS exceptions and for codes that match no other constant.
   */
  UNKNOWN
}
