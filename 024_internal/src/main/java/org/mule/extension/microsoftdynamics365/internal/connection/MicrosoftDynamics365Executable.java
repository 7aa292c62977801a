package org.mule.extension.microsoftdynamics365.internal.connection;

/**
 * Executes operations against Dynamics 365.
 *
 * @param <T>  type of the return value
 */
public interface MicrosoftDynamics365Executable<T> {

  /**
   * Executes the operation.
   *
   * @return the return Type
   * @throws InterruptedException if the execution is interrupted.
   */
  T execute() throws InterruptedException;
}
