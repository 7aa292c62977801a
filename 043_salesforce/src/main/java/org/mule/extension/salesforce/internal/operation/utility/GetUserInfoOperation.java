package org.mule.extension.salesforce.internal.operation.utility;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.api.utility.GetUserInfoResult;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.UtilityOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Get User Info operation.
 */
@Throws(UtilityOperationErrorTypeProvider.class)
public class GetUserInfoOperation {

  /**
   * Returns information about the current user.
   *
   * @param connection is SF connection related to the user.
   * @param readTimeout overwrites global user timeout configuration.
   * @return current user information.
   */
  public GetUserInfoResult getUserInfo(@Connection SalesforceConnection connection,
                                       @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // Delegates wholly to the core service. The result is returned without any change here.
    return connection.getCoreService().getUserInfo(readTimeout);
  }

}
