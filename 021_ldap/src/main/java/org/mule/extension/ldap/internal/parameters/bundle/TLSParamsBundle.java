/*
 * Extends the shared bundle with the advanced parameter group. The TLS connection service reads
 * type, referral, extended configuration and the schema flag from this group.
 */
package org.mule.extension.ldap.internal.parameters.bundle;

import org.mule.extension.ldap.api.parameters.BasicAuthAdvancedParameterGroup;

public class TLSParamsBundle extends ParamsBundle{

    private BasicAuthAdvancedParameterGroup basicAuthAdvancedParams;

    public BasicAuthAdvancedParameterGroup getBasicAuthAdvancedParams() {
        return basicAuthAdvancedParams;
    }

    public void setBasicAuthAdvancedParams(BasicAuthAdvancedParameterGroup basicAuthAdvancedParams) {
        this.basicAuthAdvancedParams = basicAuthAdvancedParams;
    }
}
