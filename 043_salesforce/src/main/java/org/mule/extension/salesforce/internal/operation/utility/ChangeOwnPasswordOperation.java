package org.mule.extension.salesforce.internal.operation.utility;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.UtilityOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Change own password operation.
 */
@Throws(UtilityOperationErrorTypeProvider.class)
public class ChangeOwnPasswordOperation {

  /**
   * Allows a user to change their password.
   * <p>
   *
   * @param connection is SF connection related to the user.
   * @param oldPassword is user's old password, which will be changed.
   * @param newPassword is user's new password.
   * @param readTimeout overwrites global user timeout configuration.
   */
  @Throws(UtilityOperationErrorTypeProvider.class)
  public void changeOwnPassword(@Connection SalesforceConnection connection, @Password String oldPassword,
                                @Password String newPassword,
                                @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // Passes both passwords straight to the core service. Nothing here checks them, so empty or
    // identical values reach the service as given.
    connection.getCoreService().changeOwnPassword(oldPassword, newPassword, readTimeout);

  }

}
