/*
 * Declares a leveled logging contract in which each level takes fixed message roles instead of
 * free text: a keyword and area for trace, an action for debug, a cause and decision for info, a
 * verb, reason and resolution for warn, and a description for error. Each level can also take an
 * exception and an optional Supplier of an argument map, which is only invoked when the message is
 * built. ConnectorLoggerImpl turns these roles into sentences using the templates in
 * ConnectorLoggerMessages.
 */
package org.mule.extension.salesforce.internal.logger;

import java.util.Map;
import java.util.function.Supplier;

public interface ConnectorLogger {

  /**
   * Keywords for trace messages; the enum constant's name becomes the first word of the message.
   */
  enum TraceKeywords {
    ENTERING, EXITING, RESOLVING, ESTABLISHING, VALIDATING, INITIALIZING
  }

  void trace(TraceKeywords verb, String area);

  void trace(TraceKeywords verb, String area, Supplier<Map<String, Object>> arguments);

  void debug(String action);

  void debug(String action, Supplier<Map<String, Object>> arguments);

  void info(String cause, String decision);

  void info(String cause, String decision, Supplier<Map<String, Object>> arguments);

  void warn(String verb, String reason, String resolution);

  void warn(String verb, String reason, String resolution, Exception exception);

  void warn(String verb, String reason, String resolution, Supplier<Map<String, Object>> arguments);

  void warn(String verb, String reason, String resolution, Exception exception, Supplier<Map<String, Object>> arguments);

  /**
   * The logFileLocation variants add a pointer to a full log file to the message.
   */
  void error(String description, Exception exception, String logFileLocation);

  void error(String description, Exception exception, Supplier<Map<String, Object>> arguments, String logFileLocation);

  void error(String description, Exception exception, Supplier<Map<String, Object>> arguments);

  void error(String description, Exception exception);
}
