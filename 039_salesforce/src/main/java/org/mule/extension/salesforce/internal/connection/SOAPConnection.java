/*
 * Holds the Salesforce clients built for one connection (partner, bulk, metadata and Apex)
 * together with the user name, timeouts, proxy settings and API version, and returns them through
 * getters. It also builds streaming clients on demand. Both Bayeux methods first require a partner
 * connection, then derive a CometD URL from the partner service endpoint and the API version.
 * getBayeuxClient also performs the handshake and waits for the connected state. The push-event
 * REST client is built from the same base URL and the partner session id. validate only checks
 * that a partner connection with a config exists, and disconnect only logs.
 */
package org.mule.extension.salesforce.internal.connection;

import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.StatusCode;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.cometd.client.BayeuxClient;
import org.mule.connectors.commons.template.connection.ConnectorConnection;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxClient;
import org.mule.extension.salesforce.internal.service.exception.ConnectionValidationException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Salesforce Connection Class.
 * 
 *
 */
public class SOAPConnection implements ConnectorConnection {

  private static final Logger logger = LoggerFactory.getLogger(SOAPConnection.class);

  private final ProxySettingsParams proxyParams;
  private final Integer connectionTimeout;
  private final Integer readTimeout;
  private final String userName;
  /**
   * Source of the service endpoint and session id used by the streaming and push-event clients;
   * retrieveSessionId, validatePartnerConnection and validate each handle a null value.
   */
  private final PartnerConnection partnerConnection;
  private final MetadataConnection metadataConnection;
  private final BulkConnection bulkConnection;
  private final ApexClient apexClient;
  private final Double apiVersion;
  /**
   * Searched from the end of a service endpoint; everything before its last occurrence is taken as
   * the base URL.
   */
  private static final String BASE_URL_END_FIELD = "/services";

  public SOAPConnection(String userName, Integer connectionTimeout, Integer readTimeout, ProxySettingsParams proxyParams,
                        PartnerConnection partnerConnection, BulkConnection bulkConnection, Double apiVersion,
                        MetadataConnection metadataConnection, ApexClient apexClient) {
    this.userName = userName;
    this.connectionTimeout = connectionTimeout;
    this.readTimeout = readTimeout;
    this.proxyParams = proxyParams;
    this.partnerConnection = partnerConnection;
    this.bulkConnection = bulkConnection;
    this.apiVersion = apiVersion;
    this.metadataConnection = metadataConnection;
    this.apexClient = apexClient;
  }

  /**
   * Get the internal {@link ApexClient} instance
   * 
   * @return the internal Service
   */
  public ApexClient getApexClient() {
    return apexClient;
  }

  public String getUserName() {
    return userName;
  }

  /**
   * Get the internal {@link PartnerConnection} instance
   * 
   * @return the internal Service
   */
  public PartnerConnection getPartnerConnection() {
    return partnerConnection;
  }

  public MetadataConnection getMetadataConnection() {
    return metadataConnection;
  }

  /**
   * Get the internal {@link BulkConnection} instance
   * 
   * @return the internal Service
   */
  public BulkConnection getBulkConnection() {
    return bulkConnection;
  }

  /**
   * Get the internal API Version value
   * 
   * @return the value of internal api version value
   */
  public Double getApiVersion() {
    return apiVersion;
  }

  /**
   * Keeps the part of url before the last '/services', so for an endpoint ending in
   * '/services/Soap/u/42.0' only the text in front of that suffix remains. The url must contain
   * '/services', because lastIndexOf otherwise returns -1 and substring throws
   * StringIndexOutOfBoundsException.
   */
  private String computeBaseUrl(String url) {
    return url.substring(0, url.lastIndexOf(BASE_URL_END_FIELD));
  }

  /**
   * Get the internal Session Id
   * 
   * @return internal Session Id
   */
  public String retrieveSessionId() {
    // Returns null instead of throwing when either the partner connection or its config is
    // missing, so callers such as getPushEventRestClient can receive a null session id.
    return (this.partnerConnection != null && this.partnerConnection.getConfig() != null) ? this.partnerConnection.getConfig()
        .getSessionId() : null;
  }

  /**
   * Guard run by both Bayeux factory methods before they dereference the partner connection's
   * config.
   */
  private void validatePartnerConnection() throws SalesforceException {
    if (this.partnerConnection == null)
      throw new SalesforceException("Connection not yet initialized");
  }

  /**
   * Every call creates a new client and nothing is cached. With API version 42.0 and a base URL B,
   * the URL is B + '/cometd/42.0'. A MalformedURLException from the client constructor is rethrown
   * as a SalesforceException with UNKNOWN_EXCEPTION status.
   */
  protected SalesforceBayeuxClient getNewInstanceOfSalesforceBayeuxClient(boolean withReplay, Long bufferSizeInBytes)
      throws SalesforceException {
    try {
      String serviceURL = computeBaseUrl(this.partnerConnection.getConfig().getServiceEndpoint()) + "/cometd/"
          + this.getApiVersion();
      return new SalesforceBayeuxClient(this.partnerConnection, serviceURL, this.proxyParams, withReplay,
                                        createLongPollingOptions(bufferSizeInBytes));
    } catch (MalformedURLException e) {
      throw new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, "Unable to configure connection for Subscription Processor API",
          e);
    }
  }

  /**
   * Puts maxBufferSize into the map only when a size is given; a null size leaves that key absent.
   * The map then goes to replaceMissingTransportMandatoryOptionsWithDefaults, whose result is
   * returned.
   */
  private Map<String, Object> createLongPollingOptions(Long bufferSizeInBytes) {
    Map<String, Object> result = new HashMap<>();
    if (bufferSizeInBytes != null) {
      result.put("maxBufferSize", bufferSizeInBytes);
    }
    return SalesforceBayeuxClient.replaceMissingTransportMandatoryOptionsWithDefaults(result);
  }

  public SalesforceBayeuxClient getBayeuxClient() throws SalesforceException {
    validatePartnerConnection();
    SalesforceBayeuxClient bayeuxClient = getNewInstanceOfSalesforceBayeuxClient(false, null);
    // Only a client that has not yet handshaken is handshaken here. The call then blocks up to
    // 5,000 ms for CONNECTED, and on timeout it disconnects the client before throwing, so no
    // half-connected client is returned.
    if (!bayeuxClient.isHandshook()) {
      bayeuxClient.handshake();
      if (!bayeuxClient.waitFor(5_000, BayeuxClient.State.CONNECTED)) {
        bayeuxClient.disconnect();
        throw new SalesforceException("Waiting for Bayeux client connected state expired!");
      }
    }
    return bayeuxClient;
  }

  /**
   * Unlike getBayeuxClient, this returns the replay-enabled client without handshaking and leaves
   * that step to the caller. The parameter is passed as the buffer size in bytes and may be null.
   */
  public SalesforceBayeuxClient getBayeuxClientWithReplay(Long createLongPollingOptions) throws SalesforceException {
    validatePartnerConnection();
    return getNewInstanceOfSalesforceBayeuxClient(true, createLongPollingOptions);
  }

  /**
   * Builds a new client on every call from the timeouts, proxy settings, the partner endpoint's
   * base URL, the session id and the API version as text. It reads the partner config directly, so
   * the partner connection must be set.
   */
  public PushEventRestClient getPushEventRestClient() {
    return new PushEventRestClient(this.connectionTimeout, this.readTimeout, this.proxyParams,
                                   computeBaseUrl(this.partnerConnection.getConfig().getServiceEndpoint()),
                                   retrieveSessionId(), String.valueOf(this.getApiVersion()));
  }

  /**
   * Only logs; no held client is closed or logged out here.
   */
  public void disconnect() {
    logger.info("Disconnect will be automatically performed by server. All good!");
  }

  /**
   * Throws ConnectionValidationException when the partner connection or its config is null; no
   * call is made to Salesforce.
   */
  public void validate() {
    Optional.ofNullable(this.partnerConnection)
        .map(PartnerConnection::getConfig)
        .orElseThrow(ConnectionValidationException::new);
  }
}
