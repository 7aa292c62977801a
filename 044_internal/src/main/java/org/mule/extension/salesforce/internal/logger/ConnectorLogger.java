/*
 * Defines a structured logging contract in which each level takes fixed message parts rather than
 * a free-form string. Trace takes a keyword and an area, debug an action, info a cause and a
 * decision, warn a verb, reason and resolution, and error a description with its exception. Most
 * levels have overloads taking a Supplier of an argument map, which ConnectorLoggerImpl calls only
 * once the level is enabled. The is*Enabled methods let callers skip costly preparation when a
 * level is off.
 */
package org.mule.extension.salesforce.internal.logger;

import java.util.Map;
import java.util.function.Supplier;

public interface ConnectorLogger {

  boolean isTraceEnabled();

  boolean isDebugEnabled();

  boolean isInfoEnabled();

  boolean isWarnEnabled();

  boolean isErrorEnabled();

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

  void error(String description, Exception exception, String logFileLocation);

  void error(String description, Exception exception, Supplier<Map<String, Object>> arguments, String logFileLocation);

  void error(String description, Exception exception, Supplier<Map<String, Object>> arguments);

  void error(String description, Exception exception);

  /**
   * Verbs for trace calls; the value's name becomes the first word of the trace line, so ENTERING
   * with area "query" reads "ENTERING query.".
   */
  public enum TraceKeywords {
    ENTERING,
    EXITING,
    RESOLVING,
    ESTABLISHING,
    VALIDATING,
    INITIALIZING,
    PERSISTING;
  }
}
