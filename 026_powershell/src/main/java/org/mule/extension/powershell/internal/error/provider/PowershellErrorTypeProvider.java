/*
 * Reports every PowershellErrorType constant as an error the operations may throw, so the
 * runtime's list of declared errors stays in step with the enum.
 */
package org.mule.extension.powershell.internal.error.provider;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.powershell.internal.error.PowershellErrorType;
import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class PowershellErrorTypeProvider implements ErrorTypeProvider {

	@Override
	public Set<ErrorTypeDefinition> getErrorTypes() {
		return Stream.of(PowershellErrorType.values()).collect(Collectors.toSet());
	}
}
