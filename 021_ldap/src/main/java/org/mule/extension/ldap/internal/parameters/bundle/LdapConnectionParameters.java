/*
 * Lets code read the basic authentication group from either connection bundle.
 */
package org.mule.extension.ldap.internal.parameters.bundle;

import org.mule.extension.ldap.api.parameters.BasicAuthParameterGroup;

public interface LdapConnectionParameters
{
  BasicAuthParameterGroup getBasicAuthParams();
}
