/*
 * Holds the constant message texts for the connector's exceptions, plus one check that sorts error
 * messages into token-related and other ones. Some constants are plain sentences, some hold %s
 * placeholders, and some are fragments meant to be joined to other text. The nested
 * OauthRefreshToken class groups the texts that relatesToTokenExpiration compares an incoming
 * message against. Both classes have private constructors and only static members, so they are
 * never instantiated.
 */
package org.mule.extension.salesforce.internal.error.exception.service;

import org.apache.commons.lang.StringUtils;

public class ExceptionMessages {

  public static final String UNABLE_TO_DESERIALIZE_OBJECTS_FROM_JSON = "Unable to deserialize objects from JSON.";
  public static final String QUERY_STRING_MISSING = "Query string is missing!";
  public static final String SEARCH_STRING_MISSING = "Search string is missing!";
  /**
   * Starts in lowercase and reads as the tail of a sentence, so it only makes sense after text
   * that names the value it refers to.
   */
  public static final String HAS_TO_BE_A_MAP = "if provided has to be a Map<String, Object>.";
  /**
   * Holds one %s placeholder; if the text is used without formatting, the literal %s shows in the
   * message.
   */
  public static final String UNABLE_TO_CONFIGURE_CONNECTION = "Unable to configure connection with %s.";
  public static final String PARTNER_URL_COULD_NOT_BE_RETRIEVED = "Partner URL could not be retrieved";
  public static final String MISSING_RECORD_IDS_TO_RETRIEVE =
      "Malformed ids on retrieve, you must specify at least one record id";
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
   * Holds one %s placeholder for the connector, inside the square brackets.
   */
  public static final String CONNECTOR_NOT_STARTED = "Connector[%s] has not been started";
  /**
   * Holds two %s placeholders, filled in order: the first before the brackets, the second inside
   * them.
   */
  public static final String ALREADY_SUBSCRIBED_TO_TOPIC = "Already subscribed to %s [%s]";
  /**
   * Ends with a colon and a space, so the cause's text can be appended directly after it.
   */
  public static final String UNABLE_TO_START_HTTP_CLIENT = "Unable to start httpClient: ";
  public static final String UNABLE_TO_STOP_HTTP_CLIENT = "Unable to stop httpClient: ";
  public static final String BAYEUX_CLIENT_TIMEOUT = "Timed out waiting for BayeuxClient to connect.";
  public static final String UNABLE_TO_RETRIEVE_RESULTS = "Something went wrong while retrieving results from Salesforce";
  public static final String INVALID_REQUEST_DATA = "Invalid request data";
  public static final String REQUEST_NOT_FINISHED_IN_TIME =
      "Request has been sent to Salesforce but it did not finish in allowed time. You can manually check for changes.";
  public static final String DEPLOY_FAILED = "The files were not successfully deployed";
  public static final String RESOURCE_URL_COULD_NOT_BE_READ = "Resource URL could not be read!";
  public static final String FAILED_ACCESSING_OR_READING_WSDL_FILE = "Failed accessing/reading WSDL file";
  public static final String INVALID_ID_FIELD = "Given IDs fields contain at least one invalid/missing IDs field.";
  public static final String INVALID_FIELD = "Given fields contain at least one invalid/missing field.";
  public static final String CANNOT_CONVERT_TO_SOBJECT =
      "Input data does not have the right structure so it can not be converted to SObject.";
  public static final String APEX_BODY_PARSE_EXCEPTION = "Exception occurred when trying to parse the body of apex class";
  /**
   * Holds one %s placeholder for the class that could not be retrieved.
   */
  public static final String CLASS_CANNOT_BE_RETRIEVED =
      "During Datasense, class %s could not be retrieved from Salesforce!";
  public static final String UNABLE_TO_PARSE_WSDL_FILES = "Unable to parse WSDL files.";
  /**
   * Holds one %s placeholder for the header.
   */
  public static final String INCORRECT_HEADER = "Header %s is incorrect, couldn't be added to the request";
  public static final String MASTER_RECORD_ERROR = "Master Record should contain at least the Id and Type.";

  private ExceptionMessages() {}

  /**
   * Texts that mark an error message as caused by an expired or invalid session. The first two
   * only need to appear somewhere in a message, while the last two must equal the whole message.
   */
  public static class OauthRefreshToken {

    public static final String SESSION_TIMED_OUT = "Session timed out";
    public static final String MISSING_SESSION_HASH = "Illegal Session. Session not found, missing session hash";
    /**
     * Compared for whole-message equality, ignoring case, so the incoming text must repeat this
     * exact status line and JSON body. Any difference in spacing, field order or extra text means
     * no match.
     */
    public static final String INVALID_SESSION_ID_REST_API =
        "Invalid status code: 401, response body: [{\"message\":\"Session expired or invalid\",\"errorCode\":\"INVALID_SESSION_ID\"}]";
    public static final String INVALID_SESSION_ID_BULK_V1_API = "Invalid session id";

    private OauthRefreshToken() {}

  }

  /**
   * @return true if the exception message related to a Salesforce token being expired or invalid.
   */
  public static boolean relatesToTokenExpiration(final String exceptionMessage) {
    // A null, empty or whitespace-only message returns false before any comparison. Otherwise it
    // is a match if the message contains either of the first two texts, ignoring case, or equals
    // either of the last two. For example, "Error: SESSION TIMED OUT during query" returns true
    // because it contains the text. "Invalid session id for user" returns false, because it is not
    // exactly equal to "Invalid session id".
    return StringUtils.isNotBlank(exceptionMessage)
        && (StringUtils.containsIgnoreCase(exceptionMessage, OauthRefreshToken.SESSION_TIMED_OUT)
            || StringUtils.containsIgnoreCase(exceptionMessage, OauthRefreshToken.MISSING_SESSION_HASH)
            || StringUtils.equalsIgnoreCase(exceptionMessage, OauthRefreshToken.INVALID_SESSION_ID_REST_API)
            || StringUtils.equalsIgnoreCase(exceptionMessage, OauthRefreshToken.INVALID_SESSION_ID_BULK_V1_API));
  }

}
