/*
 * Holds the basic authentication parameter group shared by the connection bundles; subclasses add
 * their own groups, and the connection services read both.
 */
package org.mule.extension.ldap.internal.parameters.bundle;

import org.mule.extension.ldap.api.parameters.BasicAuthParameterGroup;

public abstract class ParamsBundle {

    private BasicAuthParameterGroup basicAuthParams;

    public BasicAuthParameterGroup getBasicAuthParams() {
        return basicAuthParams;
    }

    public void setBasicAuthParams(BasicAuthParameterGroup basicAuthParams) {
        this.basicAuthParams = basicAuthParams;
    }
}
