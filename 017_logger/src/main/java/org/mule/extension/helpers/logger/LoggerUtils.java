package org.mule.extension.helpers.logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LoggerUtils {

	/**
	 * The throwable's full stack trace, causes included, as printed by printStackTrace.
	 */
	public static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

}
