/*
 * Base class for connection parameter holders. It keeps an optional proxy group and an optional
 * Apex group, and reads single values from them behind null checks, so a missing group gives null
 * or false instead of a NullPointerException. Subclasses must supply the user name, both timeouts,
 * the URL and the client id.
 */
package org.mule.extension.salesforce.api.param.bundle;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.salesforce.api.param.ApexSettingsParams;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.modules.salesforce.dto.ProxyDTO;

public abstract class ParamsBundle {

  private ProxySettingsParams proxySettingsParams;
  private ApexSettingsParams apexSettingsParams;

  public ProxySettingsParams getProxySettingsParams() {
    return proxySettingsParams;
  }

  public void setProxySettingsParams(ProxySettingsParams proxySettingsParams) {
    this.proxySettingsParams = proxySettingsParams;
  }

  // PROXY ATTRIBUTES
  public String getProxyPassword() {
    // Returns null both when the proxy group is absent and when its password is null. The user
    // name and host getters below follow the same rule.
    return proxySettingsParams != null && proxySettingsParams.getProxyPassword() != null
        ? proxySettingsParams.getProxyPassword() : null;
  }

  public String getProxyUsername() {
    return proxySettingsParams != null && proxySettingsParams.getProxyUsername() != null
        ? proxySettingsParams.getProxyUsername() : null;
  }

  public Integer getProxyPort() {
    return proxySettingsParams != null ? proxySettingsParams.getProxyPort() : null;
  }

  public String getProxyHost() {
    return proxySettingsParams != null && proxySettingsParams.getProxyHost() != null
        ? proxySettingsParams.getProxyHost() : null;
  }

  /**
   * Always returns a new ProxyDTO. When no proxy group was set, host, port, user name and password
   * are all null.
   */
  public ProxyDTO buildProxyDTO() {
    ProxyDTO proxyDTO = new ProxyDTO();
    proxyDTO.setHost(getProxyHost());
    proxyDTO.setPort(getProxyPort());
    proxyDTO.setUsername(getProxyUsername());
    proxyDTO.setPassword(getProxyPassword());
    return proxyDTO;
  }

  // APEX ATTRIBUTES

  public ApexSettingsParams getApexSettingsParams() {
    return apexSettingsParams;
  }

  public void setApexSettingsParams(ApexSettingsParams apexSettingsParams) {
    this.apexSettingsParams = apexSettingsParams;
  }

  /**
   * Falls back to a new empty list when the group or its list is missing, so callers can iterate
   * without checking for null.
   */
  private List<String> getApexClassNames() {
    return apexSettingsParams != null && apexSettingsParams.getApexClassNames() != null
        ? apexSettingsParams.getApexClassNames() : new ArrayList<>();
  }

  /**
   * Returns false whenever the Apex group is missing; otherwise the group's own flag decides. The
   * SOAP variant below works the same way.
   */
  public boolean isFetchAllApexRestMetadata() {
    return apexSettingsParams != null && apexSettingsParams.isFetchAllApexRestMetadata();
  }

  public boolean isFetchAllApexSoapMetadata() {
    return apexSettingsParams != null && apexSettingsParams.isFetchAllApexSoapMetadata();
  }

  public abstract String getUserName();

  public abstract Integer getConnectionTimeout();

  public abstract Integer getReadTimeout();

  public abstract String getUrl();

  public abstract String getClientId();

}
