/*
 * Extends the S3 parameters with a required role ARN, which is stored as given and not forwarded
 * to the client builder, so code that uses it must read it through getRoleARN.
 */
package org.mule.extension.s3.api.parameters;

import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public class S3RoleParameters extends S3CommonParameters {
    @Parameter
    @DisplayName("Role ARN")
    @Placement(order = 1)
    private String roleARN;

    /**
     * @return the role ARN parameter
     */
    public String getRoleARN() {
        return this.roleARN;
    }

    public void setRoleARN(String roleARN) {
        this.roleARN = roleARN;
    }
}
