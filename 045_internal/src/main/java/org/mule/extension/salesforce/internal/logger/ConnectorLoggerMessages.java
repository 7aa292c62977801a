/*
 * Holds the format templates that ConnectorLoggerImpl fills with String.format, in a
 * with-arguments and a without-arguments form for each level. The with-arguments form appends
 * "Arguments: %s." after the same leading text, and the error templates also have forms that end
 * with a pointer to a log file. The remaining constants are lowercase phrases and short sentences
 * that fit the template slots. The class only has static members and a private constructor.
 */
package org.mule.extension.salesforce.internal.logger;

public class ConnectorLoggerMessages {

  /**
   * Placeholders are filled in order: the keyword, then the area, then the argument map's
   * toString.
   */
  public static final String TRACE_WITH_ARGUMENTS_MESSAGE = "%s %s. Arguments: %s.";
  public static final String TRACE_WITHOUT_ARGUMENTS_MESSAGE = "%s %s.";
  public static final String DEBUG_WITH_ARGUMENTS_MESSAGE = "%s. Arguments: %s.";
  public static final String DEBUG_WITHOUT_ARGUMENTS_MESSAGE = "%s.";
  public static final String INFO_WITH_ARGUMENTS_MESSAGE = "%s. %s. Arguments: %s.";
  public static final String INFO_WITHOUT_ARGUMENTS_MESSAGE = "%s. %s.";
  /**
   * Filled in order: verb, reason, resolution and then arguments. The verb completes "Couldn't",
   * and the reason completes "because".
   */
  public static final String WARN_WITH_ARGUMENTS_MESSAGE = "Couldn't %s because %s. %s. Arguments: %s.";
  public static final String WARN_WITHOUT_ARGUMENTS_MESSAGE = "Couldn't %s because %s. %s.";
  /**
   * The description completes "while", so a gerund phrase reads best; the log file location comes
   * last.
   */
  public static final String ERROR_FILE_WITH_ARGUMENTS_MESSAGE = "An error has occurred while %s. Arguments: %s. Please see the complete log file: %s.";
  public static final String ERROR_FILE_WITHOUT_ARGUMENTS_MESSAGE = "An error has occurred while %s. Please see the complete log file: %s.";
  public static final String ERROR_WITH_ARGUMENTS_MESSAGE = "An error has occurred while %s. Arguments: %s.";
  public static final String ERROR_WITHOUT_ARGUMENTS_MESSAGE = "An error has occurred while %s.";


  /**
   * Fits the resolution slot of the warn templates.
   */
  public static final String AN_EXCEPTION_WILL_BE_THROWN = "An exception will be thrown";
  /**
   * This phrase and the other "execute action over ..." phrases fit the verb slot of the warn
   * templates, as in "Couldn't execute action over bulk client because ...".
   */
  public static final String EXECUTE_ACTION_OVER_METADATA_CLIENT = "execute action over metadata client";
  public static final String EXECUTE_ACTION_OVER_PARTNER_CLIENT = "execute action over partner client";
  public static final String EXECUTE_ACTION_OVER_APEX_SOAP_CLIENT = "execute action over apex soap client";

  public static final String EXECUTE_ACTION_OVER_BULK_CLIENT = "execute action over bulk client";
  /**
   * Fits the reason slot of the warn templates, after "because".
   */
  public static final String A_GENERIC_EXCEPTION_HAS_OCCURRED = "a generic exception has occurred";

  private ConnectorLoggerMessages() {}


}
