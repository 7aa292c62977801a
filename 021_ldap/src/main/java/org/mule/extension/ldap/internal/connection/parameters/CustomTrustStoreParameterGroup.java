/*
 * Holds the optional trust store file path and password for a secured LDAP connection. The runtime
 * fills both fields from the Security tab, and the getters return them unchanged.
 */
package org.mule.extension.ldap.internal.connection.parameters;

import org.mule.runtime.api.meta.model.display.PathModel;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Path;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Group with the custom TrustStore data
 *
 */
public class CustomTrustStoreParameterGroup {
    /**
     * Optional, so this is null when no custom trust store is configured. It is shown as a file
     * picker and placed first in the Security tab.
     */
    @Summary("Custom path to the TrustStore that contains the certificates needed for a secure authentication. The supported formats are JKS and PKCS12.")
    @Parameter
    @Path(type = PathModel.Type.FILE)
    @Placement(order = 1, tab = "Security")
    @Optional
    @DisplayName("TrustStore Path")
    private String trustStorePath;

    /**
     * Also optional and masked as a password. It is placed second in the same tab, after the path.
     */
    @Summary("Custom password for the custom TrustStore file")
    @Parameter
    @Placement(order = 2, tab = "Security")
    @Optional
    @Password
    @DisplayName("TrustStore Password")
    private String trustStorePassword;

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

}
