package org.mule.extension.powershell.internal.service;

/**
 * Selects whether any text PowerShell writes to its error stream fails the call.
 */
public enum ExceptionHandling {
  /**
   * when Exception_hanlding option is enabled, powershell throw an exception on connector in case of execution exceptions.
   */
  EXECUTION_EXCEPTION_HANDLING,
  /**
   * when Exception_hanlding option is disabled, powershell not throw an exception on connector in case of execution exceptions .
   */
  NO_EXECUTION_EXCEPTION_HANDLING;
}
