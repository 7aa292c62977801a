/*
 * Carries a connector error type to the runtime. Wrapping a bare cause assigns UNKNOWN, while
 * message-based failures name their own type.
 */
package org.mule.extension.powershell.internal.error;

import org.mule.runtime.extension.api.exception.ModuleException;

public class PowershellException extends ModuleException {

	private static final long serialVersionUID = 6482396745421183294L;

	public PowershellException(String message, PowershellErrorType error) {
		super(message, error);
	}

	public PowershellException(Throwable cause) {
		super(PowershellErrorType.UNKNOWN, cause);
	}
}
