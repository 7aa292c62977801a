package org.mule.extension.salesforce.internal.operation.utility;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.api.utility.ResetPasswordResult;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.UtilityOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reset Password operation.
 */
@Throws(UtilityOperationErrorTypeProvider.class)
public class ResetPasswordOperation {

  private static final Logger logger = LoggerFactory.getLogger(ResetPasswordOperation.class);

  /**
   * Requests that a password be reset for a user.
   * <p>
   *
   * @param connection is SF connection related to the user.
   * @param userId is user identifier, the password of which will be reset.
   * @param readTimeout overwrites global user timeout configuration.
   * @return {@link ResetPasswordResult} with new user's password.
   */
  public ResetPasswordResult resetPassword(@Connection SalesforceConnection connection,
                                           @Optional String userId,
                                           @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // userId is optional and may be null; SLF4J then prints "null". Only the id is logged, never
    // the returned result.
    if (logger.isDebugEnabled()) {
      logger.debug("Reset Password operation was called with the following user id {}", userId);
    }

    // A null userId is passed through as is. Nothing here substitutes the current user.
    return connection.getCoreService().resetPassword(userId, readTimeout);
  }

}
