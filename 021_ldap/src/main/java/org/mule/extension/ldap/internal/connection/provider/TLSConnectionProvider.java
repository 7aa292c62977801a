/*
 * Secure connection provider exposed under the tls alias. It adds no behaviour of its own; the
 * base class does the work, using a connection service created with the tls strategy name.
 */
package org.mule.extension.ldap.internal.connection.provider;

import org.mule.extension.ldap.internal.service.connection.ConnectionService;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@DisplayName("TLS Configuration")
@Alias("tls")
public class TLSConnectionProvider extends SecureConnectionProvider {

    /**
     * TLS strategy name
     */
    public static final String TLS = "tls";

    public TLSConnectionProvider() {
        super(new ConnectionService(TLS));
    }

}
