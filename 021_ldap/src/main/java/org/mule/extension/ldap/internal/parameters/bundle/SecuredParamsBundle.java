/*
 * Holds the parameter groups for a secured connection. The basic credentials are shared through
 * the LdapConnectionParameters accessor, and this bundle adds an advanced group and a custom trust
 * store group that the basic bundle lacks. It has no pooling group. Each field stays null until
 * its setter is called.
 */
package org.mule.extension.ldap.internal.parameters.bundle;

import org.mule.extension.ldap.api.parameters.BasicAuthAdvancedParameterGroup;
import org.mule.extension.ldap.api.parameters.BasicAuthParameterGroup;
import org.mule.extension.ldap.internal.connection.parameters.CustomTrustStoreParameterGroup;

public class SecuredParamsBundle implements LdapConnectionParameters
{
  private BasicAuthParameterGroup basicAuthParams;
  private BasicAuthAdvancedParameterGroup basicAuthAdvancedParams;
  private CustomTrustStoreParameterGroup customTrustStoreParameterGroup;

  @Override
  public BasicAuthParameterGroup getBasicAuthParams()
  {
    return basicAuthParams;
  }

  public CustomTrustStoreParameterGroup getCustomTrustStoreParameterGroup()
  {
    return customTrustStoreParameterGroup;
  }

  public void setBasicAuthParams(BasicAuthParameterGroup basicAuthParams)
  {
    this.basicAuthParams = basicAuthParams;
  }

  public void setCustomTrustStoreParameterGroup(CustomTrustStoreParameterGroup customTrustStoreParameterGroup)
  {
    this.customTrustStoreParameterGroup = customTrustStoreParameterGroup;
  }

  public BasicAuthAdvancedParameterGroup getBasicAuthAdvancedParams()
  {
    return basicAuthAdvancedParams;
  }

  public void setBasicAuthAdvancedParams(BasicAuthAdvancedParameterGroup basicAuthAdvancedParams)
  {
    this.basicAuthAdvancedParams = basicAuthAdvancedParams;
  }
}
