/*
 * Bundles the authenticated client objects for one login together with the timeout and proxy
 * settings used to build further REST clients. Those objects are the partner, metadata and bulk
 * connections, an Apex client and an HttpClientService. Operations read them through getters. The
 * session id and the base URL both come from the partner connection's configuration, so that
 * connection drives the derived values here. validate probes the server with a cheap timestamp
 * call, and disconnect makes no remote call. The flags and fields with setters are stored for
 * callers and are not read by this class itself.
 */
package org.mule.extension.salesforce.internal.connection;

import com.garletia.connectors.commons.template.connection.ConnectorConnection;
import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;

import java.util.HashMap;
import java.util.Map;

import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SOAPConnection implements ConnectorConnection {

  private static final Logger logger = LoggerFactory.getLogger(SOAPConnection.class);

  private static final String BASE_URL_END_FIELD = "/services";

  private final ProxySettingsParams proxyParams;
  private final Integer connectionTimeout;
  private final Integer readTimeout;
  private final PartnerConnection partnerConnection;
  private final MetadataConnection metadataConnection;
  private final BulkConnection bulkConnection;
  private final ApexClient apexClient;
  private final String userName;
  private final Double apiVersion;
  private HttpClientService httpClientService;
  private boolean clearNullFields;
  /**
   * Starts as an empty map created in the constructor; the setter replaces the whole map rather
   * than merging into it.
   */
  private Map<String, Map<String, String>> referencedParams;
  private boolean validatedOnBorrow;
  private ConnectionValidationResult validationResult;
  private String resourceOwnerId;

  public SOAPConnection(String userName, Integer connectionTimeout, Integer readTimeout,
                        ProxySettingsParams proxyParams, PartnerConnection partnerConnection,
                        BulkConnection bulkConnection, Double apiVersion, MetadataConnection metadataConnection,
                        ApexClient apexClient, HttpClientService httpClientService, boolean clearNullFields) {
    this.userName = userName;
    this.connectionTimeout = connectionTimeout;
    this.readTimeout = readTimeout;
    this.proxyParams = proxyParams;
    this.partnerConnection = partnerConnection;
    this.bulkConnection = bulkConnection;
    this.apiVersion = apiVersion;
    this.metadataConnection = metadataConnection;
    this.apexClient = apexClient;
    this.httpClientService = httpClientService;
    this.clearNullFields = clearNullFields;
    this.referencedParams = new HashMap<>();
  }

  public HttpClientService getHttpClientService() {
    return httpClientService;
  }

  public ApexClient getApexClient() {
    return apexClient;
  }

  public String getUserName() {
    return userName;
  }

  public PartnerConnection getPartnerConnection() {
    return partnerConnection;
  }

  public MetadataConnection getMetadataConnection() {
    return metadataConnection;
  }

  public BulkConnection getBulkConnection() {
    return bulkConnection;
  }

  public Double getApiVersion() {
    return apiVersion;
  }

  public String getBaseUrl() {
    String url = partnerConnection.getConfig().getServiceEndpoint();
    // Cuts the endpoint at the last /services, so an endpoint of the form X/services/Soap/u/V/id
    // yields X. The endpoint must contain /services, or lastIndexOf returns -1 and substring
    // throws StringIndexOutOfBoundsException.
    return url.substring(0, url.lastIndexOf(BASE_URL_END_FIELD));
  }

  public ProxySettingsParams getProxyParams() {
    return proxyParams;
  }

  public Map<String, Map<String, String>> getReferencedParams() {
    return referencedParams;
  }

  public void setReferencedParams(Map<String, Map<String, String>> referencedParams) {
    this.referencedParams = referencedParams;
  }

  public String retrieveSessionId() {
    // Returns null instead of failing when the partner connection or its config is missing.
    return (partnerConnection != null && partnerConnection.getConfig() != null) ? partnerConnection.getConfig().getSessionId()
        : null;
  }

  /**
   * Unlike retrieveSessionId, this turns a missing partner connection into a SalesforceException.
   */
  public void validatePartnerConnection() throws SalesforceException {
    if (partnerConnection == null) {
      throw new SalesforceException("Connection not yet initialized");
    }
  }

  public PushEventRestClient getPushEventRestClient() {
    // Builds a new client on every call from the current session id and base URL. The Double
    // version goes through String.valueOf, so a whole-number version keeps its .0 decimal in the
    // URL path.
    return new PushEventRestClient(connectionTimeout, readTimeout, proxyParams,
                                   getBaseUrl(),
                                   retrieveSessionId(),
                                   String.valueOf(getApiVersion()));
  }

  @Override
  public void disconnect() {
    // Nothing is closed or logged out remotely; only a log line is written.
    logger.info("Disconnect will be automatically performed by server. All good!");
  }

  @Override
  public void validate() {
    try {
      if (partnerConnection == null) {
        // validate declares no checked exceptions, so SalesforceException is unchecked and not a
        // ConnectionException; it therefore leaves the method as thrown and is not rewrapped by
        // the catch.
        throw new SalesforceException("Missing partner connection!");
      }

      // A lightweight round trip whose result is discarded; success shows that the server still
      // accepts the session.
      partnerConnection.getServerTimestamp();
    } catch (ConnectionException e) {
      // Keeps the original message when there is one and uses Invalid connection! when it is null.
      throw new SalesforceException(e.getMessage() != null ? e.getMessage() : "Invalid connection!", e);
    }
  }

  public boolean isClearNullFields() {
    return clearNullFields;
  }

  public void setClearNullFields(boolean clearNullFields) {
    this.clearNullFields = clearNullFields;
  }

  public boolean wasValidatedOnBorrow() {
    return validatedOnBorrow;
  }

  public void setValidatedOnBorrow(boolean validatedOnBorrow) {
    this.validatedOnBorrow = validatedOnBorrow;
  }

  public void setResourceOwnerId(String resourceOwnerId) {
    this.resourceOwnerId = resourceOwnerId;
  }

  public String getResourceOwnerId() {
    return resourceOwnerId;
  }

  public ConnectionValidationResult getValidationResult() {
    return validationResult;
  }

  public void setValidationResult(ConnectionValidationResult validationResult) {
    this.validationResult = validationResult;
  }

}
