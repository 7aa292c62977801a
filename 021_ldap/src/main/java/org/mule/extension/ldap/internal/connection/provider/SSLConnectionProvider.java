/*
 * Secure connection provider exposed under the ssl alias. All connect, disconnect and validate
 * behaviour comes from the base class, driven by a connection service created with the ssl
 * strategy name.
 */
package org.mule.extension.ldap.internal.connection.provider;

import org.mule.extension.ldap.internal.service.connection.ConnectionService;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@DisplayName("SSL Configuration")
@Alias("ssl")
public class SSLConnectionProvider extends SecureConnectionProvider {

    /**
     * SSL strategy name.
     */
    public static final String SSL = "ssl";

    public SSLConnectionProvider() {
        super(new ConnectionService(SSL));
    }

}
