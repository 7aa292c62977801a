/*
 * Implements ConnectorLogger on top of an slf4j Logger, tagging each level with its own marker and
 * filling the templates from ConnectorLoggerMessages. Shorter overloads pass nulls on to one full
 * method per level. That method checks the level first and only then asks the argument supplier,
 * so a disabled level never builds the map. Arguments count only when the supplier is non-null and
 * yields a non-empty map; otherwise the template without the Arguments part is used. The static
 * quickMap helpers build such maps for callers.
 */
package org.mule.extension.salesforce.internal.logger;

import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerMessages.DEBUG_WITHOUT_ARGUMENTS_MESSAGE;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerMessages.DEBUG_WITH_ARGUMENTS_MESSAGE;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerMessages.INFO_WITHOUT_ARGUMENTS_MESSAGE;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerMessages.INFO_WITH_ARGUMENTS_MESSAGE;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerMessages.TRACE_WITHOUT_ARGUMENTS_MESSAGE;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerMessages.TRACE_WITH_ARGUMENTS_MESSAGE;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerMessages.WARN_WITHOUT_ARGUMENTS_MESSAGE;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerMessages.WARN_WITH_ARGUMENTS_MESSAGE;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class ConnectorLoggerImpl implements ConnectorLogger {


  /**
   * One marker per level: trace uses ENTRY_POINT, debug HEAVY_LOGIC, info DECISION, warn
   * TRANSIENT_ERROR and error ERROR, so log configuration can filter lines by marker.
   */
  private static final Marker ENTRY_POINT_MARKER = MarkerFactory.getMarker("ENTRY_POINT");
  private static final Marker HEAVY_LOGIC_MARKER = MarkerFactory.getMarker("HEAVY_LOGIC");
  private static final Marker DECISION_MARKER = MarkerFactory.getMarker("DECISION");
  private static final Marker TRANSIENT_ERROR_MARKER = MarkerFactory.getMarker("TRANSIENT_ERROR");
  private static final Marker ERROR_MARKER = MarkerFactory.getMarker("ERROR");

  private final Logger logger;

  public static ConnectorLogger newInstance(Class<?> source) {
    return new ConnectorLoggerImpl(LoggerFactory.getLogger(source));
  }

  /**
   * Applies loggerSupplier once to source and keeps the returned Logger for the life of the
   * instance; if it returns null, every later logging call throws NullPointerException.
   */
  public static ConnectorLogger newInstance(Class<?> source, Function<Class<?>, Logger> loggerSupplier) {
    return new ConnectorLoggerImpl(loggerSupplier.apply(source));
  }

  private ConnectorLoggerImpl(Logger logger) {
    this.logger = logger;
  }

  @Override
  public void trace(ConnectorLogger.TraceKeywords verb, String area) {
    trace(verb, area, null);
  }

  @Override
  public void trace(ConnectorLogger.TraceKeywords verb, String area, Supplier<Map<String, Object>> arguments) {
    // The level is checked before hasArguments, so the supplier is never called while trace is
    // off.
    if (logger.isTraceEnabled()) {
      // When arguments exist the supplier runs twice, once in hasArguments and once here, so it
      // should return the same map each time and have no side effects.
      if (hasArguments(arguments)) {
        logger.trace(ENTRY_POINT_MARKER, TRACE_WITH_ARGUMENTS_MESSAGE, verb, area, arguments.get());
      } else {
        logger.trace(ENTRY_POINT_MARKER, TRACE_WITHOUT_ARGUMENTS_MESSAGE, verb, area);
      }
    }
  }

  @Override
  public void debug(String action) {
    debug(action, null);
  }

  @Override
  public void debug(String action, Supplier<Map<String, Object>> arguments) {
    if (logger.isDebugEnabled()) {
      if (hasArguments(arguments)) {
        logger.debug(HEAVY_LOGIC_MARKER, DEBUG_WITH_ARGUMENTS_MESSAGE, action, arguments.get());
      } else {
        logger.debug(HEAVY_LOGIC_MARKER, DEBUG_WITHOUT_ARGUMENTS_MESSAGE, action);
      }
    }
  }

  @Override
  public void info(String cause, String decision) {
    info(cause, decision, null);
  }

  @Override
  public void info(String cause, String decision, Supplier<Map<String, Object>> arguments) {
    if (logger.isInfoEnabled()) {
      if (hasArguments(arguments)) {
        logger.info(DECISION_MARKER, INFO_WITH_ARGUMENTS_MESSAGE, cause, decision, arguments.get());
      } else {
        logger.info(DECISION_MARKER, INFO_WITHOUT_ARGUMENTS_MESSAGE, cause, decision);
      }
    }
  }

  @Override
  public void warn(String verb, String reason, String resolution) {
    warn(verb, reason, resolution, null, null);
  }

  @Override
  public void warn(String verb, String reason, String resolution, Exception exception) {
    warn(verb, reason, resolution, exception, null);
  }

  @Override
  public void warn(String verb, String reason, String resolution, Supplier<Map<String, Object>> arguments) {
    warn(verb, reason, resolution, null, arguments);
  }

  @Override
  public void warn(String verb, String reason, String resolution, Exception exception, Supplier<Map<String, Object>> arguments) {
    if (logger.isWarnEnabled()) {
      if (hasArguments(arguments)) {
        // slf4j treats a Throwable passed after all placeholder values as the exception to print
        // with its stack trace, so the exception goes last and fills no placeholder.
        if (exception != null) {
          logger.warn(TRANSIENT_ERROR_MARKER, WARN_WITH_ARGUMENTS_MESSAGE, verb, reason, resolution, arguments.get(), exception);
        } else {
          logger.warn(TRANSIENT_ERROR_MARKER, WARN_WITH_ARGUMENTS_MESSAGE, verb, reason, resolution, arguments.get());
        }
      } else {
        if (exception != null) {
          logger.warn(TRANSIENT_ERROR_MARKER, WARN_WITHOUT_ARGUMENTS_MESSAGE, verb, reason, resolution, exception);
        } else {
          logger.warn(TRANSIENT_ERROR_MARKER, WARN_WITHOUT_ARGUMENTS_MESSAGE, verb, reason, resolution);
        }
      }
    }
  }

  @Override
  public void error(String description, Exception exception) {
    // The cast selects the String overload; a bare null would be ambiguous between the String and
    // Supplier versions and would not compile.
    error(description, exception, (String) null);
  }

  @Override
  public void error(String description, Exception exception, String logFileLocation) {
    error(description, exception, null, logFileLocation);
  }

  @Override
  public void error(String description, Exception exception, Supplier<Map<String, Object>> arguments) {
    error(description, exception, arguments, null);
  }

  @Override
  public void error(String description, Exception exception, Supplier<Map<String, Object>> arguments, String logFileLocation) {
    if (logger.isErrorEnabled()) {
      // Built by concatenation instead of a template. Example: description "querying accounts",
      // log file "app.log" and arguments {id=1} give "An error has occurred while querying
      // accounts. Please see the complete log file: app.log. Arguments: {id=1}."
      StringBuilder message = new StringBuilder().append("An error has occurred while ").append(description).append(".");
      if (logFileLocation != null) {
        message.append(" Please see the complete log file: ").append(logFileLocation).append(".");
      }
      if (hasArguments(arguments)) {
        message.append(" Arguments: ").append(arguments.get()).append(".");
      }
      // The exception is passed separately from the message so slf4j prints its stack trace.
      logger.error(ERROR_MARKER, message.toString(), exception);
    }
  }

  @Override
  public boolean isTraceEnabled() {
    return logger.isTraceEnabled();
  }

  @Override
  public boolean isDebugEnabled() {
    return logger.isDebugEnabled();
  }

  @Override
  public boolean isInfoEnabled() {
    return logger.isInfoEnabled();
  }

  @Override
  public boolean isWarnEnabled() {
    return logger.isWarnEnabled();
  }

  @Override
  public boolean isErrorEnabled() {
    return logger.isErrorEnabled();
  }

  /**
   * <p>
   * Create a map for the given array of keys and values. It filters the entries whose key or value is null.
   * <p>
   * <p>
   *
   * @param objects map keys and values
   */
  public static Map<String, Object> quickMap(Object[][] objects) {
    // Each inner array's first element is the key, cast to String, and its second is the value.
    // Pairs with a null key or value are dropped, so {{"a",1},{null,2},{"b",null}} gives {a=1}. A
    // repeated key makes Collectors.toMap throw IllegalStateException, and an inner array shorter
    // than two throws ArrayIndexOutOfBoundsException.
    return Stream.of(objects)
        .filter(e -> e[0] != null && e[1] != null)
        .collect(Collectors.toMap(data -> (String) data[0], data -> data[1]));
  }

  /**
   * <p>
   * Create a map for the given keys and values.
   * <p>
   * <p>
   *
   * @param key1   first key
   * @param value1 first value
   * @param key2   second key
   * @param value2 second value
   * @param key3   third key
   * @param value3 third value
   */
  public static Map<String, Object> quickMap(String key1,
                                             Object value1,
                                             String key2,
                                             Object value2, String key3,
                                             Object value3) {
    // Starts from the two-pair map and then puts the third pair, so key3 overwrites an equal
    // earlier key; unlike the array version, null keys and values are kept.
    Map<String, Object> result = new HashMap<>(quickMap(key1, value1, key2, value2));
    result.put(key3, value3);
    return result;
  }

  /**
   * <p>
   * Create a map for the given keys and values.
   * <p>
   * <p>
   *
   * @param key1   first key
   * @param value1 first value
   * @param key2   second key
   * @param value2 second value
   */
  public static Map<String, Object> quickMap(String key1, Object value1, String key2, Object value2) {
    Map<String, Object> result = new HashMap<>();
    // Each pair goes through the single-pair helper, and putAll in this order lets key2's value
    // win when key1 equals key2.
    result.putAll(quickMap(key1, value1));
    result.putAll(quickMap(key2, value2));
    return result;
  }

  /**
   * <p>
   * Create a map for the given key and value.
   * <p>
   * <p>
   *
   * @param key   first key
   * @param value first value
   */
  public static Map<String, Object> quickMap(String key, Object value) {
    Map<String, Object> result = new HashMap<>();
    // HashMap accepts a null key or value, so nothing is filtered here.
    result.put(key, value);
    return result;
  }

  /**
   * Calls the supplier to test the map; a supplier returning null throws NullPointerException
   * here, and an empty map counts as no arguments.
   */
  private static boolean hasArguments(Supplier<Map<String, Object>> arguments) {
    return arguments != null && arguments.get().size() > 0;
  }
}
