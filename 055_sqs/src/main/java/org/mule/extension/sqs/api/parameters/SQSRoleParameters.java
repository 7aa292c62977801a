package org.mule.extension.sqs.api.parameters;

import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * The common SQS connection parameters plus the ARN of the role to assume.
 *
 */
public class SQSRoleParameters extends SQSCommonParameters {

  /**
   * Order 1 places the role ARN ahead of the inherited parameters, which start at order 4.
   */
  @Parameter
  @DisplayName("Role ARN")
  @Placement(order = 1)
  String roleARN;

  public String getRoleARN() {
    return roleARN;
  }

  public void setRoleARN(String roleARN) {
    this.roleARN = roleARN;
  }
}
