/*
 * Declares a leveled logging contract with trace, debug, info, warn and error methods. At each
 * level the shorter overloads leave out optional parts: a supplier of an argument map, a
 * throwable, or a log-file location.
 */
package org.mule.extension.helpers.logger;

import java.util.Map;
import java.util.function.Supplier;

public interface ConnectorLogger {

	/**
	 * The verb that starts each trace message, before the description.
	 */
	static enum TraceKeywords {
		ENTERING, EXITING, RESOLVING, ESTABLISHING, VALIDATING, INITIALIZING, PERSISTING
	}

	public void trace(TraceKeywords verb, String description);

	public void trace(TraceKeywords verb, String description, Supplier<Map<String, Object>> arguments);

	public void debug(String description);

	public void debug(String description, Supplier<Map<String, Object>> arguments);

	public void info(String cause, String description);

	public void info(String cause, String description, Supplier<Map<String, Object>> arguments);

	public void warn(String description, String cause, String decision);

	/**
	 * Here cause is the text reason, while cause2 carries the throwable.
	 */
	public void warn(String description, String cause, String decision, Throwable cause2);

	public void warn(String description, String cause, String decision, Supplier<Map<String, Object>> arguments);

	public void warn(String description, String cause, String decision, Throwable cause2, Supplier<Map<String, Object>> arguments);

	/**
	 * logFileLocation is appended to the message as a pointer to a fuller log.
	 */
	public void error(String description, Throwable cause, String logFileLocation);

	public void error(String description, Throwable cause, Supplier<Map<String, Object>> arguments, String logFileLocation);

	public void error(String description, Throwable cause, Supplier<Map<String, Object>> arguments);

	public void error(String description, Throwable cause);

}
