/*
 * Holds the two parameter groups for a plain connection. The basic credentials are read through
 * the shared LdapConnectionParameters accessor, and only this bundle exposes the advanced pooling
 * group. Both fields stay null until their setters are called.
 */
package org.mule.extension.ldap.internal.parameters.bundle;

import org.mule.extension.ldap.api.parameters.BasicAuthAdvancedPoolingParameterGroup;
import org.mule.extension.ldap.api.parameters.BasicAuthParameterGroup;

public class BasicParamsBundle implements LdapConnectionParameters
{
  private BasicAuthParameterGroup basicAuthParams;
  private BasicAuthAdvancedPoolingParameterGroup basicAuthAdvancedPoolingParams;

  @Override
  public BasicAuthParameterGroup getBasicAuthParams()
  {
    return basicAuthParams;
  }

  public void setBasicAuthParams(BasicAuthParameterGroup basicAuthParams)
  {
    this.basicAuthParams = basicAuthParams;
  }

  public BasicAuthAdvancedPoolingParameterGroup getBasicAuthAdvancedPoolingParams()
  {
    return basicAuthAdvancedPoolingParams;
  }

  public void setBasicAuthAdvancedPoolingParams(BasicAuthAdvancedPoolingParameterGroup basicAuthAdvancedPoolingParams)
  {
    this.basicAuthAdvancedPoolingParams = basicAuthAdvancedPoolingParams;
  }
}
