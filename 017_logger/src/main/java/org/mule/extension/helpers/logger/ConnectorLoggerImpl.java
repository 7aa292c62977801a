/*
 * Wraps an SLF4J Logger and turns structured pieces (verb, cause, decision, argument map) into
 * fixed sentence templates, tagging each level with its own marker. Each shorter overload
 * delegates to the fullest overload of its level. That overload checks whether the level is
 * enabled before building anything, so argument suppliers are called only when a message will be
 * emitted. Instances come from the static newInstance factories, and the quickMap helpers build
 * small maps for those suppliers.
 */
package org.mule.extension.helpers.logger;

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
	 * Trace uses ENTRY_POINT, debug HEAVY_LOGIC, info DECISION, warn TRANSIENT_ERROR and error
	 * ERROR, so backends can filter output by marker.
	 */
	private static final Marker ENTRY_POINT_MARKER = MarkerFactory.getMarker("ENTRY_POINT");
	private static final Marker TRANSIENT_ERROR_MARKER = MarkerFactory.getMarker("TRANSIENT_ERROR");	
	private static final Marker HEAVY_LOGIC_MARKER = MarkerFactory.getMarker("HEAVY_LOGIC");
	private static final Marker DECISION_MARKER = MarkerFactory.getMarker("DECISION");
	private static final Marker ERROR_MARKER = MarkerFactory.getMarker("ERROR");

	private final Logger logger;

	public static ConnectorLogger newInstance(Class<?> source) {
		return new ConnectorLoggerImpl(LoggerFactory.getLogger(source));
	}

	/**
	 * The function receives source, and its result becomes the wrapped logger, with no null check
	 * here.
	 */
	public static ConnectorLogger newInstance(Class<?> source, Function<Class<?>, Logger> loggerSupplier) {
		return new ConnectorLoggerImpl(loggerSupplier.apply(source));
	}

	private ConnectorLoggerImpl(final Logger logger) {
		this.logger = logger;
	}

	@Override
	public void trace(TraceKeywords verb, String description) {
		trace(verb, description, null);
	}

	@Override
	public void trace(TraceKeywords verb, String description, Supplier<Map<String, Object>> arguments) {
		if (logger.isTraceEnabled()) {
			// The supplier is invoked once by hasArguments and again for the message, so it runs
			// twice per emitted call.
			if(hasArguments(arguments)) {
				// Three values are passed through the varargs form as an explicit Object array.
				logger.trace(ENTRY_POINT_MARKER, "{} {}. Arguments: {}.", 
						new Object[]{verb, description, arguments.get()});
			}
			else {
				logger.trace(ENTRY_POINT_MARKER, "{} {}.", verb, description);
			}
		}	
	}

	@Override
	public void debug(String description) {
		debug(description, null);
	}

	@Override
	public void debug(String description, Supplier<Map<String, Object>> arguments) {
		if (logger.isDebugEnabled()) {
			if(hasArguments(arguments)) {
				logger.debug(HEAVY_LOGIC_MARKER, "{}. Arguments: {}.", description, arguments.get());
			}
			else {
				logger.debug(HEAVY_LOGIC_MARKER, "{}.", description);
			}
		}	
	}

	@Override
	public void info(String cause, String description) {
		info(cause, description, null);
	}

	@Override
	public void info(String cause, String description, Supplier<Map<String, Object>> arguments) {
		if (logger.isInfoEnabled()) {
			if(hasArguments(arguments)) {
				logger.info(DECISION_MARKER, "{}. {}. Arguments: {}.", cause, description, arguments.get());
			}
			else {
				logger.info(DECISION_MARKER, "{}. {}.", cause, description);
			}
		}
	}

	@Override
	public void warn(String description, String cause, String decision) {
		warn(description, cause, decision, null, null);
	}

	@Override
	public void warn(String description, String cause, String decision, Throwable cause2) {
		warn(description, cause, decision, cause2, null);
	}

	@Override
	public void warn(String description, String cause, String decision, Supplier<Map<String, Object>> arguments) {
		warn(description, cause, decision, null, arguments);
	}

	@Override
	public void warn(String description, String cause, String decision, Throwable cause2, Supplier<Map<String, Object>> arguments) {
		// Four templates come from two choices: whether arguments exist and whether a throwable is
		// given. All begin "Couldn't {description} because {cause}.", so description reads best as
		// a verb phrase.
		if (logger.isWarnEnabled()) {
			if(hasArguments(arguments)) {
				if(cause2 != null) {
					// The throwable is the last array element with no placeholder left for it, so
					// SLF4J treats it as the exception and prints its stack trace. This is in
					// addition to the text from LoggerUtils.getStackTrace.
					logger.warn(TRANSIENT_ERROR_MARKER, "Couldn't {} because {}. {}. Root exception was: {}. Arguments: {}.", 
							new Object[]{description, cause, decision, LoggerUtils.getStackTrace(cause2), arguments.get(), cause2});
				}
				else {
					logger.warn(TRANSIENT_ERROR_MARKER, "Couldn't {} because {}. {}. Arguments: {}.", description, cause, decision, arguments.get());
				}
			}
			else {
				if(cause2 != null) {
					logger.warn(TRANSIENT_ERROR_MARKER, "Couldn't {} because {}. {}. Root exception was: {}.", 
							new Object[]{description, cause, decision, LoggerUtils.getStackTrace(cause2), cause2});
				}
				else {
					logger.warn(TRANSIENT_ERROR_MARKER, "Couldn't {} because {}. {}.", description, cause, decision);
				}
			}										
		}
	}

	@Override
	public void error(String description, Throwable cause) {
		// The cast picks the String overload, since a bare null would match both three-argument
		// overloads.
		error(description, cause, (String)null);
	}

	@Override
	public void error(String description, Throwable cause, String logFileLocation) {
		error(description, cause, null, logFileLocation);
	}

	@Override
	public void error(String description, Throwable cause, Supplier<Map<String, Object>> arguments) {
		error(description, cause, arguments, null);
	}

	@Override
	public void error(String description, Throwable cause, Supplier<Map<String, Object>> arguments, String logFileLocation) {
		if (logger.isErrorEnabled()) {
			// The parts are appended in order: description, log-file pointer, exception text,
			// arguments. For example, "reading the file" with nothing else gives "An error has
			// occurred while reading the file.".
			StringBuffer message = new StringBuffer("An error has occurred while ").append(description).append(".");
			
			if(logFileLocation != null) {
				message.append(" Please see the complete log file: ").append(logFileLocation).append(".");
			}
			
			if(cause != null) {
				message.append(" Root exception was: ").append(LoggerUtils.getStackTrace(cause)).append(".");
			}
			
			if(hasArguments(arguments)) {
				message.append(" Arguments: ").append(arguments.get()).append(".");
			}
			
			// Passing cause as the throwable argument lets the backend also print its stack trace,
			// and a null cause logs only the message.
			logger.error(ERROR_MARKER, message.toString(), cause);
		}
	}
	
	private static boolean hasArguments(Supplier<Map<String, Object>> arguments) {
		// An empty map counts as no arguments, so the shorter template is used. The supplier must
		// not return null, or size() throws.
		return arguments != null && arguments.get().size() > 0;
	}
	
	/**
	 * Each row holds the key at index 0 and the value at index 1, and rows with either one null
	 * are dropped. For example, {{"id",5},{"x",null}} gives {id=5}. Duplicate keys make toMap
	 * throw IllegalStateException, and a non-String key throws ClassCastException.
	 */
	public static Map<String, Object> quickMap(Object [][] objects) {	    	
	    	return Stream.of(objects)
	    			.filter(e -> e[0] != null && e[1] != null)
	    			.collect(Collectors.toMap(data -> (String)data[0], data -> data[1]));
	}
	
	public static Map<String, Object> quickMap(String k1, Object val1, String k2, Object val2, String k3, Object val3) {	    	
    	// Builds on the two-pair form and then adds the third pair, so a repeated key keeps the
    	// last value.
    	Map<String, Object> result = new HashMap<>(quickMap(k1, val1, k2, val2));
    	result.put(k3, val3);
    	
    	return result;
	}
	
	public static Map<String, Object> quickMap(String k1, Object val1, String k2, Object val2) {	    	
    	Map<String, Object> result = new HashMap<>();
    	// The second putAll overwrites the first when k1 equals k2.
    	result.putAll(quickMap(k1, val1));
    	result.putAll(quickMap(k2, val2));	
    	
    	return result;
	}
	
	public static Map<String, Object> quickMap(String k1, Object val1) {	    	
    	Map<String, Object> result = new HashMap<>();
    	// A null key or value is kept here, unlike in the array form, which drops such rows.
    	result.put(k1, val1);	
    	
    	return result;
	}

}
