/*
 * Base for the connection parameter bundles: it stores optional proxy and Apex settings and wraps
 * them in null-tolerant accessors, while subclasses supply the user name, URL, timeouts and client
 * id from their own parameter objects. buildProxyDTO gathers the proxy host, port and credentials
 * into one transfer object. Every proxy and Apex accessor handles unset settings, so no call order
 * is needed.
 */
package org.mule.extension.salesforce.api.param.bundle;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.salesforce.api.param.ApexSettingsParams;
import org.mule.extension.salesforce.api.param.ProxyDTO;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;

public abstract class ParamsBundle {

  // Proxy Params
  private ProxySettingsParams proxySettingsParams;

  public ProxySettingsParams getProxySettingsParams() {
    return proxySettingsParams;
  }

  public void setProxySettingsParams(ProxySettingsParams proxySettingsParams) {
    this.proxySettingsParams = proxySettingsParams;
  }

  public String getProxyPassword() {
    // Yields null both when no proxy settings exist and when they hold no password; the username
    // and host getters follow the same pattern.
    return proxySettingsParams != null && proxySettingsParams.getProxyPassword() != null ? proxySettingsParams.getProxyPassword()
        : null;
  }

  public String getProxyUsername() {
    return proxySettingsParams != null && proxySettingsParams.getProxyUsername() != null
        ? proxySettingsParams.getProxyUsername()
        : null;
  }

  public Integer getProxyPort() {
    // Null only when no proxy settings are set; otherwise the settings' own port value is passed
    // through.
    return proxySettingsParams != null ? proxySettingsParams.getProxyPort() : null;
  }

  public String getProxyHost() {
    return proxySettingsParams != null && proxySettingsParams.getProxyHost() != null ? proxySettingsParams.getProxyHost() : null;
  }

  public ProxyDTO buildProxyDTO() {
    // Always builds a new DTO, even without proxy settings, in which case every field is null.
    ProxyDTO proxyDTO = new ProxyDTO();
    proxyDTO.setHost(getProxyHost());
    proxyDTO.setPort(getProxyPort());
    proxyDTO.setUsername(getProxyUsername());
    proxyDTO.setPassword(getProxyPassword());
    return proxyDTO;
  }

  // Apex params
  private ApexSettingsParams apexSettingsParams;

  public ApexSettingsParams getApexSettingsParams() {
    return apexSettingsParams;
  }

  public void setApexSettingsParams(ApexSettingsParams apexSettingsParams) {
    this.apexSettingsParams = apexSettingsParams;
  }

  private List<String> getApexClassNames() {
    // Returns a fresh empty list rather than null when the Apex settings or their class names are
    // missing.
    return apexSettingsParams != null && apexSettingsParams.getApexClassNames() != null ? apexSettingsParams.getApexClassNames()
        : new ArrayList<>();
  }

  public boolean isFetchAllApexRestMetadata() {
    // Both fetch-all flags are false unless Apex settings are present and enable them.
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
