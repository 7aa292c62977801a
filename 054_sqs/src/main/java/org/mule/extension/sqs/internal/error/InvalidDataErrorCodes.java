/*
 * Lists the codes that map to SQSErrorType.INVALID_DATA; getErrorCodes turns every constant name
 * into a set entry.
 */
package org.mule.extension.sqs.internal.error;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public enum InvalidDataErrorCodes {
  INVALID_PARAMETER_COMBINATION, INVALID_PARAMETER_VALUE,
  /**
   * Names must equal the upper snake-case form that SQSExceptionHandler produces, so a dotted code
   * with AWS.SimpleQueueService segments arrives with this AWS_SIMPLE_QUEUE_SERVICE_ prefix.
   */
  VALIDATION_ERROR, AWS_SIMPLE_QUEUE_SERVICE_BATCH_ENTRY_IDS_NOT_DISTINCT,
  AWS_SIMPLE_QUEUE_SERVICE_BATCH_REQUEST_TOO_LONG,
  AWS_SIMPLE_QUEUE_SERVICE_EMPTY_BATCH_REQUEST, AWS_SIMPLE_QUEUE_SERVICE_INVALID_BATCH_ENTRY_ID,
  AWS_SIMPLE_QUEUE_SERVICE_TOO_MANY_ENTRIES_IN_BATCH_REQUEST,
  AWS_SIMPLE_QUEUE_SERVICE_NON_EXISTENT_QUEUE, INVALID_ATTRIBUTE_NAME,
  INVALID_MESSAGE_CONTENTS, MISSING_PARAMETER, RECEIPT_HANDLE_IS_INVALID, UNDEFINED_QUEUE_URL;

  public static Set<String> getErrorCodes() {
    return Arrays.stream(InvalidDataErrorCodes.values())
            .map(Enum::name)
            .collect(Collectors.toSet());
  }
}
