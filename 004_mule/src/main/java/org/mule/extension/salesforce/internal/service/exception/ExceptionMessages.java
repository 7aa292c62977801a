/*
 * Holds the fixed message texts used across the service layer and maps certain exception types to
 * a user-facing message. Public constants are used directly by callers, while the private ones are
 * reached only through resolveExceptionMessage, which looks them up by exception class name in a
 * table filled once when the class loads.
 */
package org.mule.extension.salesforce.internal.service.exception;

import java.util.HashMap;
import java.util.Map;

import org.mule.modules.salesforce.exception.pagination.UnableToGetNextPage;
import org.mule.modules.salesforce.exception.pagination.UnableToProcessNextPage;

/**
 * Manages the exception messages to display.
 */
public class ExceptionMessages {

  public static final String INVALID_REQUEST_HEADERS = "Request headers cannot be null.";

  public static final String UNABLE_TO_SERIALIZE_OBJECTS_AS_JSON = "Unable to serialize objects as JSON.";
  public static final String UNABLE_TO_DESERIALIZE_OBJECTS_FROM_JSON =
    "Unable to deserialize objects from JSON.";
  public static final String UNRECOGNIZED_PROPERTY_IN_JSON = "Unrecognized property in JSON.";

  public static final String QUERY_STRING_MISSING = "Query string is missing!";
  public static final String SEARCH_STRING_MISSING = "Search string is missing!";

  public static final String HAS_TO_BE_A_MAP = "if provided has to be a Map<String, Object>.";

  /**
   * Contains one %s placeholder, so it must go through String.format or similar with one argument
   * before it reads as a full sentence.
   */
  public static final String UNABLE_TO_CONFIGURE_CONNECTION = "Unable to configure connection with %s.";
  public static final String PARTNER_URL_COULD_NOT_BE_RETRIEVED = "Partner URL could not be retrieved";

  public static final String MISSING_RECORD_IDS_TO_RETRIEVE =
    "Malformed ids on retrieve, you must specify at least one record id";
  public static final String MISSING_FIELDS_TO_RETRIEVE =
    "Malformed fieldList on retrieve, you must specify at least one field for which to retrieve values";

  public static final String TOO_MANY_MERGE_RECORDS =
    "A single merge request cannot involve more than 3 records";

  // bulk
  public static final String NULL_BATCH_INFO = "Batch Info can not be null.";
  public static final String INVALID_JOB_ID =
    "Job's id for which you are trying to obtains batches can not be null or empty.";

  public static final String NULL_JOB_INFO = "Job Info can not be null.";

  public static final String NULL_BATCH_ID = "Batch Id can not be null or empty.";

  private static final String UNABLE_RETRIEVE =
    "Something went wrong while retrieving data from Salesforce";
  private static final String UNABLE_SEND = "Something went wrong while sending data to Salesforce.";
  private static final String PAGINATION_UNABLE_GET_NEXT_PAGE =
    "Unable to retrieve next page.";
  private static final String PAGINATION_UNABLE_PROCESS_NEXT_PAGE =
    "Unable to process next page.";
  private static final String INVALID_REQUEST_DATA = "Invalid request data";
  private static final String INVALID_SESSION = "There was a connection error.";
  private static final String ILLEGAL_ARGUMENT = "Invalid parameter!";
  private static final String INVALID_FIELD = "Given fields contain at least one invalid/missing field.";
  private static final String INVALID_ID_FIELD =
    "Given IDs fields contain at least one invalid/missing IDs field.";
  private static final String UNKNOWN_EXCEPTION_MESSAGE = "Unknown error occurred!";

  /**
   * Keys are simple class names, not fully qualified ones, so two exception classes with the same
   * simple name in different packages would share one entry. The field is package-private and
   * mutable, so other classes in this package can change the table.
   */
  static Map<String, String> exceptionsMapping;

  static {
    exceptionsMapping = new HashMap<>();
    // Each entry pairs a class's getSimpleName() with one private message; nine exception types
    // are covered, and anything else resolves to the unknown-error text.
    exceptionsMapping.put(UnableToSendRequestException.class.getSimpleName(), UNABLE_SEND);
    exceptionsMapping.put(UnableToRetrieveResponseException.class.getSimpleName(), UNABLE_RETRIEVE);
    exceptionsMapping.put(UnableToGetNextPage.class.getSimpleName(), PAGINATION_UNABLE_GET_NEXT_PAGE);
    exceptionsMapping.put(UnableToProcessNextPage.class.getSimpleName(), PAGINATION_UNABLE_PROCESS_NEXT_PAGE);
    exceptionsMapping.put(InvalidRequestDataException.class.getSimpleName(), INVALID_REQUEST_DATA);
    exceptionsMapping.put(InvalidSessionException.class.getSimpleName(), INVALID_SESSION);
    exceptionsMapping.put(IllegalArgumentException.class.getSimpleName(), ILLEGAL_ARGUMENT);
    exceptionsMapping.put(InvalidFieldException.class.getSimpleName(), INVALID_FIELD);
    exceptionsMapping.put(InvalidIdException.class.getSimpleName(), INVALID_ID_FIELD);
  }

  /**
   * Expects the simple name of an exception class, e.g. "InvalidSessionException" returns "There
   * was a connection error."; any name not in the table, including a fully qualified name or null,
   * falls back to "Unknown error occurred!".
   */
  public static String resolveExceptionMessage(String exceptionClass) {
    if (exceptionsMapping.containsKey(exceptionClass)) {
      return exceptionsMapping.get(exceptionClass);
    }

    return UNKNOWN_EXCEPTION_MESSAGE;
  }

}
