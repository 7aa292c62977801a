/*
 * Holds the slf4j message templates that ConnectorLoggerImpl fills for each level, each in a form
 * with and without a trailing Arguments part, plus fixed phrases for callers.
 */
package org.mule.extension.salesforce.internal.logger;

public class ConnectorLoggerMessages {

  /**
   * Each {} is filled in order from the values passed, so the placeholder count must match what
   * ConnectorLoggerImpl supplies: the trace form with arguments takes the verb, the area and then
   * the map.
   */
  public static final String TRACE_WITH_ARGUMENTS_MESSAGE = "{} {}. Arguments: {}.";
  public static final String TRACE_WITHOUT_ARGUMENTS_MESSAGE = "{} {}.";

  public static final String DEBUG_WITH_ARGUMENTS_MESSAGE = "{}. Arguments: {}.";
  public static final String DEBUG_WITHOUT_ARGUMENTS_MESSAGE = "{}.";

  public static final String INFO_WITH_ARGUMENTS_MESSAGE = "{}. {}. Arguments: {}.";
  public static final String INFO_WITHOUT_ARGUMENTS_MESSAGE = "{}. {}.";

  /**
   * Example: verb "refresh token", reason "the session expired" and resolution "Retrying" produce
   * "Couldn't refresh token because the session expired. Retrying."
   */
  public static final String WARN_WITH_ARGUMENTS_MESSAGE = "Couldn't {} because {}. {}. Arguments: {}.";
  public static final String WARN_WITHOUT_ARGUMENTS_MESSAGE = "Couldn't {} because {}. {}.";


  /**
   * Plain phrases with no placeholders, so they can be passed as values to the templates without
   * being formatted themselves.
   */
  public static final String AN_EXCEPTION_WILL_BE_THROWN = "An exception will be thrown";
  public static final String EXECUTE_ACTION_OVER_METADATA_CLIENT = "execute action over metadata client";
  public static final String EXECUTE_ACTION_OVER_PARTNER_CLIENT = "execute action over partner client";
  public static final String EXECUTE_ACTION_OVER_APEX_SOAP_CLIENT = "execute action over apex soap client";
  public static final String EXECUTE_ACTION_OVER_BULK_CLIENT = "execute action over bulk client";
  public static final String A_GENERIC_EXCEPTION_HAS_OCCURRED = "a generic exception has occurred";

  private ConnectorLoggerMessages() {
    // Prevents instantiation
  }
}
