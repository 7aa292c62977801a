/*
 * Lists the three error kinds of the connector for the runtime's error handling.
 */
package org.mule.extension.powershell.internal.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Errors of the PowerShell connector.
 */
public enum PowershellErrorType implements ErrorTypeDefinition<PowershellErrorType> {
	INVALID_CONNECTION, EXECUTION_EXCEPTION, UNKNOWN
}
