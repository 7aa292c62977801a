/*
 * Holds the text used for connector error messages as constants, and decides from an exception
 * message whether a failure points to an expired or invalid session. Some constants carry %s
 * placeholders meant for String.format. The HTTP client start and stop texts end in a colon and
 * space so a cause can be appended. relatesToTokenExpiration checks a message against the nested
 * OauthRefreshToken texts: two of them match anywhere in the message, the other two only as the
 * whole message, and each test ignores letter case.
 */
package org.mule.extension.salesforce.internal.error.exception.service;

import org.apache.commons.lang.StringUtils;

/**
 * Stores static information about the possible errors or exceptions.
 */
public class ExceptionMessages {

  public static final String UNABLE_TO_DESERIALIZE_OBJECTS_FROM_JSON = "Unable to deserialize objects from JSON.";

  public static final String QUERY_STRING_MISSING = "Query string is missing!";

  public static final String SEARCH_STRING_MISSING = "Search string is missing!";

  public static final String HAS_TO_BE_A_MAP = "if provided has to be a Map<String, Object>.";

  /**
   * The %s is filled through String.format, and formatting with no argument throws
   * MissingFormatArgumentException.
   */
  public static final String UNABLE_TO_CONFIGURE_CONNECTION = "Unable to configure connection with %s.";

  public static final String PARTNER_URL_COULD_NOT_BE_RETRIEVED = "Partner URL could not be retrieved";

  public static final String MISSING_RECORD_IDS_TO_RETRIEVE = "Malformed ids on retrieve, you must specify at least one record id";

  public static final String MISSING_FIELDS_TO_RETRIEVE =
      "Malformed fieldList on retrieve, you must specify at least one field for which to retrieve values";

  public static final String NULL_BATCH_INFO = "Batch Info can not be null.";

  public static final String INVALID_JOB_ID = "Job's id for which you are trying to obtain batches can not be null or empty.";

  public static final String NULL_JOB_INFO = "Job Info can not be null.";

  public static final String NULL_BATCH_ID = "Batch Id can not be null or empty.";

  public static final String HAS_TO_BE_A_LIST_OF_MAP = "A list of map instances";

  public static final String UNABLE_SEND = "Something went wrong while sending data to Salesforce.";

  public static final String REPLAY_ID_MUST_BE_INTEGER = "ReplayId must be Integer.";

  public static final String INVALID_REPLAY_ID = "ReplayId is invalid.";

  /**
   * Formatted with one argument that lands inside the brackets, e.g. format(CONNECTOR_NOT_STARTED,
   * "x") gives "Connector[x] has not been started".
   */
  public static final String CONNECTOR_NOT_STARTED = "Connector[%s] has not been started";

  /**
   * Takes two format arguments in order, the second one placed inside the brackets.
   */
  public static final String ALREADY_SUBSCRIBED_TO_TOPIC = "Already subscribed to %s [%s]";

  /**
   * Ends with a colon and space so the cause text can be concatenated straight after it, as can
   * the stop message below.
   */
  public static final String UNABLE_TO_START_HTTP_CLIENT = "Unable to start httpClient: ";

  public static final String UNABLE_TO_STOP_HTTP_CLIENT = "Unable to stop httpClient: ";

  public static final String BAYEUX_CLIENT_TIMEOUT = "Timed out waiting for BayeuxClient to connect.";

  public static final String BAYEUX_CLIENT_TRANSPORT_EXCEPTION = "A TransportException has occurred while in handshaking phase.";

  public static final String UNABLE_TO_RETRIEVE_RESULTS = "Something went wrong while retrieving results from Salesforce";

  public static final String INVALID_REQUEST_DATA = "Invalid request data";

  public static final String REQUEST_NOT_FINISHED_IN_TIME =
      "Request has been sent to Salesforce but it did not finish in allowed time. You can manually check for changes.";

  public static final String DEPLOY_FAILED = "The files were not successfully deployed";

  public static final String RESOURCE_URL_COULD_NOT_BE_READ = "Resource URL could not be read!";

  public static final String FAILED_ACCESSING_OR_READING_WSDL_FILE = "Failed accessing/reading WSDL file";

  public static final String INVALID_ID_FIELD = "Given IDs fields contain at least one invalid/missing IDs field.";

  public static final String INVALID_FIELD = "Given fields contain at least one invalid/missing field.";

  public static final String CANNOT_CONVERT_TO_SOBJECT = "Input data does not have the right structure so it can not be converted to SObject.";

  public static final String APEX_BODY_PARSE_EXCEPTION = "Exception occurred when trying to parse the body of apex class";

  /**
   * The single %s receives the class name given to String.format.
   */
  public static final String CLASS_CANNOT_BE_RETRIEVED =
      "During Datasense, class %s could not be retrieved from Salesforce!";

  public static final String UNABLE_TO_PARSE_WSDL_FILES = "Unable to parse WSDL files.";

  /**
   * The single %s receives the offending header when formatted.
   */
  public static final String INCORRECT_HEADER = "Header %s is incorrect, couldn't be added to the request";

  public static final String MASTER_RECORD_ERROR = "Master Record should contain at least the Id and Type.";

  public static final String OPERATION_EXCEPTION = "The attempted operation failed.";

  private ExceptionMessages() {
    // Prevents instantiation
  }


  /**
   * Texts that mark a session expiry failure; relatesToTokenExpiration reads all four of them.
   */
  public static class OauthRefreshToken {

    public static final String SESSION_TIMED_OUT = "Session timed out";
    public static final String MISSING_SESSION_HASH = "Illegal Session. Session not found, missing session hash";
    /**
     * Matched only by whole-message equality, so the escaped quotes and brackets must agree
     * exactly with the received text apart from letter case; any extra text around it makes the
     * match fail.
     */
    public static final String INVALID_SESSION_ID_REST_API =
        "Invalid status code: 401, response body: [{\"message\":\"Session expired or invalid\",\"errorCode\":\"INVALID_SESSION_ID\"}]";
    public static final String INVALID_SESSION_ID_BULK_V1_API = "Invalid session id";

    private OauthRefreshToken() {
      //Prevents instantiation
    }
  }

  /**
   * Returns false for null, empty or whitespace-only input before any match is tried. Example:
   * "Error: session timed out at login" is true through the contains test. "Invalid session id for
   * job" is false, because the Bulk text must equal the whole message.
   */
  public static boolean relatesToTokenExpiration(final String exceptionMessage) {
    return StringUtils.isNotBlank(exceptionMessage)
        &&
        (StringUtils.containsIgnoreCase(exceptionMessage, ExceptionMessages.OauthRefreshToken.SESSION_TIMED_OUT)
            || StringUtils.containsIgnoreCase(exceptionMessage, ExceptionMessages.OauthRefreshToken.MISSING_SESSION_HASH)
            || StringUtils.equalsIgnoreCase(exceptionMessage, ExceptionMessages.OauthRefreshToken.INVALID_SESSION_ID_REST_API)
            // Bulk API 1.0
            || StringUtils.equalsIgnoreCase(exceptionMessage, ExceptionMessages.OauthRefreshToken.INVALID_SESSION_ID_BULK_V1_API));
  }

}
