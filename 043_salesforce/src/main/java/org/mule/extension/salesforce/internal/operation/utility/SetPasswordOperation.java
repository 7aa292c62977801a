package org.mule.extension.salesforce.internal.operation.utility;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.UtilityOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set Password operation.
 */
@Throws(UtilityOperationErrorTypeProvider.class)
public class SetPasswordOperation {

  private static final Logger logger = LoggerFactory.getLogger(SetPasswordOperation.class);

  /**
   * Changes the password for a user.
   * <p>
   *
   * @param connection is SF connection related to the user.
   * @param userId is user identifier, the password of which will be set.
   * @param newPassword is user's new password.
   * @param readTimeout overwrites global user timeout configuration.
   */
  public void setPassword(@Connection SalesforceConnection connection,
                          String userId,
                          String newPassword,
                          @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // Only the user id is logged. newPassword never appears in the log line.
    if (logger.isDebugEnabled()) {
      logger.debug("Set Password operation was called with the following user id {}", userId);
    }

    // Neither the user id nor the new password is checked before delegating.
    connection.getCoreService().setPassword(userId, newPassword, readTimeout);
  }

}
