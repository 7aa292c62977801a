/*
 * Wraps an SLF4J Logger so that callers pass message roles and a lazily built argument map instead
 * of preformatted strings. Each level method first checks whether that level is enabled, then
 * picks a template from ConnectorLoggerMessages and fills it with String.format. It chooses the
 * with-arguments template only when the supplier is non-null and yields a non-empty map. Every
 * level is logged with its own fixed Marker, so output can be filtered by category. The shorter
 * overloads forward null for the parts they lack to one full method per level. The static quickMap
 * helpers build the argument maps that callers wrap in suppliers.
 */
package org.mule.extension.salesforce.internal.logger;

import static java.lang.String.format;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerMessages.DEBUG_WITHOUT_ARGUMENTS_MESSAGE;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerMessages.DEBUG_WITH_ARGUMENTS_MESSAGE;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerMessages.ERROR_FILE_WITHOUT_ARGUMENTS_MESSAGE;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerMessages.ERROR_FILE_WITH_ARGUMENTS_MESSAGE;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerMessages.ERROR_WITHOUT_ARGUMENTS_MESSAGE;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerMessages.ERROR_WITH_ARGUMENTS_MESSAGE;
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

/**
 * Wrapper for a logger.
 *
 * It takes the class where the log statement is outputted and then for each log statement (trace, debug, ...) it checks if the
 * logger has the loglevel enabled before building the message.
 */
public class ConnectorLoggerImpl implements ConnectorLogger {

  /**
   * One marker per level, attached to every message of that level: trace, debug, info, warn and
   * error, in that order.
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
   * Lets the caller decide how the SLF4J Logger is created for the source class, for example to
   * inject a different logger implementation.
   */
  public static ConnectorLogger newInstance(Class<?> source, Function<Class<?>, Logger> loggerSupplier) {
    return new ConnectorLoggerImpl(loggerSupplier.apply(source));
  }

  private ConnectorLoggerImpl(Logger logger) {
    this.logger = logger;
  }

  @Override
  public void trace(TraceKeywords verb, String area) {
    trace(verb, area, null);
  }

  @Override
  public void trace(TraceKeywords verb, String area, Supplier<Map<String, Object>> arguments) {
    if (logger.isTraceEnabled()) {
      // For example, trace(ENTERING, "query", () -> quickMap("id", "1")) yields "ENTERING query.
      // Arguments: {id=1}."
      String message =
          (hasArguments(arguments)) ?
              format(TRACE_WITH_ARGUMENTS_MESSAGE, verb, area, arguments.get()) :
              format(TRACE_WITHOUT_ARGUMENTS_MESSAGE, verb, area);

      logger.trace(ENTRY_POINT_MARKER, message);
    }
  }

  @Override
  public void debug(String action) {
    debug(action, null);
  }

  @Override
  public void debug(String action, Supplier<Map<String, Object>> arguments) {
    if (logger.isDebugEnabled()) {
      String message =
          hasArguments(arguments) ?
              format(DEBUG_WITH_ARGUMENTS_MESSAGE, action, arguments.get()) :
              format(DEBUG_WITHOUT_ARGUMENTS_MESSAGE, action);

      // Level checks come first, so a disabled level never runs the supplier or String.format.
      logger.debug(HEAVY_LOGIC_MARKER, message);
    }
  }

  @Override
  public void info(String cause, String decision) {
    info(cause, decision, null);
  }

  @Override
  public void info(String cause, String decision, Supplier<Map<String, Object>> arguments) {
    if (logger.isInfoEnabled()) {
      String message =
          (hasArguments(arguments)) ?
              format(INFO_WITH_ARGUMENTS_MESSAGE, cause, decision, arguments.get()) :
              format(INFO_WITHOUT_ARGUMENTS_MESSAGE, cause, decision);

      logger.info(DECISION_MARKER, message);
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
  public void warn(String verb, String reason, String resolution, Exception exception,
                   Supplier<Map<String, Object>> arguments) {
    if (logger.isWarnEnabled()) {
      // For example, warn("connect", "the token expired", "Retrying") with no arguments yields
      // "Couldn't connect because the token expired. Retrying."
      String message =
          (hasArguments(arguments)) ?
              format(WARN_WITH_ARGUMENTS_MESSAGE, verb, reason, resolution, arguments.get()) :
              format(WARN_WITHOUT_ARGUMENTS_MESSAGE, verb, reason, resolution);
      // The exception is passed as the throwable argument, so SLF4J prints its stack trace.
      // Without one, the plain two-argument form is used.
      if (exception != null) {
        logger.warn(TRANSIENT_ERROR_MARKER, message, exception);
      } else {
        logger.warn(TRANSIENT_ERROR_MARKER, message);
      }
    }
  }

  @Override
  public void error(String description, Exception exception) {
    // The cast to String is needed because a bare null would match both three-argument error
    // overloads, which makes the call ambiguous and fails to compile.
    error(description, exception, (String) null);
  }

  @Override
  public void error(String description, Exception exception, String logFileLocation) {
    error(description, exception, null, logFileLocation);
  }

  @Override
  public void error(String description, Exception exception, Supplier<Map<String, Object>> arguments) {
    // Unlike the four-argument version, this overload never adds a log file pointer.
    if (logger.isErrorEnabled()) {
      String message =
          (hasArguments(arguments)) ?
              format(ERROR_WITH_ARGUMENTS_MESSAGE, description, arguments.get()) :
              format(ERROR_WITHOUT_ARGUMENTS_MESSAGE, description);

      logger.error(ERROR_MARKER, message, exception);
    }
  }

  @Override
  public void error(String description, Exception exception, Supplier<Map<String, Object>> arguments, String logFileLocation) {
    if (logger.isErrorEnabled()) {
      String message;
      // Picks one of four templates, depending on whether there are arguments and whether a log
      // file location was given.
      if (hasArguments(arguments)) {
        message = (logFileLocation != null) ?
            format(ERROR_FILE_WITH_ARGUMENTS_MESSAGE, description, arguments.get(), logFileLocation) :
            format(ERROR_WITH_ARGUMENTS_MESSAGE, description, arguments.get());
      } else {
        message = (logFileLocation != null) ?
            format(ERROR_FILE_WITHOUT_ARGUMENTS_MESSAGE, description, logFileLocation) :
            format(ERROR_WITHOUT_ARGUMENTS_MESSAGE, description);
      }

      logger.error(ERROR_MARKER, message, exception);
    }
  }

  /**
   * Each inner array is read as a pair: the key at index 0, which must be a String or a
   * ClassCastException is thrown, and the value at index 1. Pairs with a null key or a null value
   * are dropped. Collectors.toMap throws IllegalStateException on a duplicate key, and an inner
   * array shorter than two elements throws ArrayIndexOutOfBoundsException. For example, {{"id",
   * "1"}, {"name", null}} yields {id=1}.
   */
  public static Map<String, Object> quickMap(Object[][] objects) {

    return Stream
        .of(objects)
        .filter(e -> e[0] != null && e[1] != null)
        .collect(
                 Collectors.toMap(data -> ((String) data[0]),
                                  data -> data[1]));
  }

  /**
   * Unlike the array version, null values are kept. If key3 equals an earlier key, its value
   * replaces the earlier one.
   */
  public static Map<String, Object> quickMap(String key1, Object value1, String key2, Object value2, String key3,
                                             Object value3) {
    Map<String, Object> result = new HashMap<>(quickMap(key1, value1, key2, value2));
    result.put(key3, value3);

    return result;
  }

  /**
   * If key2 equals key1, value2 replaces value1.
   */
  public static Map<String, Object> quickMap(String key1, Object value1, String key2, Object value2) {
    Map<String, Object> result = new HashMap<>();
    result.putAll(quickMap(key1, value1));
    result.putAll(quickMap(key2, value2));

    return result;
  }

  public static Map<String, Object> quickMap(String key, Object value) {
    Map<String, Object> result = new HashMap<>();
    result.put(key, value);

    return result;
  }

  /**
   * The supplier runs here and runs again when the message is formatted, so its work happens twice
   * for each logged message. An empty map selects the template without arguments, and a supplier
   * that returns null throws a NullPointerException here.
   */
  private static boolean hasArguments(Supplier<Map<String, Object>> arguments) {
    return arguments != null && arguments.get().size() > 0;
  }
}
