/*
 * Holds the partner, metadata, bulk and Apex handles that a connection provider creates, and
 * builds streaming clients from them. The partner connection's service endpoint is the root for
 * every derived address: computeBaseUrl cuts it back to the part before "/services", Bayeux
 * clients get that base plus a cometd path and the API version, and the push event REST client
 * gets the same base plus the current session id. Providers construct it with the partner
 * connection and then set the API version, bundle and other handles, since the version and the
 * bundle's proxy settings feed those derived clients.
 */
package org.mule.extension.salesforce.internal.connection;

import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.StatusCode;

import java.net.MalformedURLException;

import org.cometd.client.BayeuxClient;
import org.mule.extension.salesforce.api.param.bundle.ParamsBundle;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxClient;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.modules.salesforce.dto.ProxyDTO;
import org.mule.runtime.api.connection.ConnectionProvider;

public class SOAPConnection {

    /**
     * Upper bound in milliseconds that getBayeuxClient waits after a handshake for the CONNECTED
     * state before giving up.
     */
    private static final int TIME_TO_WAIT_FOR_CONNECTION_MS = 5000;

    /**
     * The provider that created this connection, exposed through getSourceConnectionProvider.
     */
    private ConnectionProvider<SOAPConnection> sourceConnectionProvider;

    private ParamsBundle paramsBundle;

    private PartnerConnection partnerConnection;

    private MetadataConnection metadataConnection;

    private BulkConnection bulkConnection;

    private ApexClient apexClient;

    /**
     * Set by the provider after connect; its Double string form, with a decimal point, is appended
     * to cometd URLs and passed to the REST client as the API version. If it is never set, those
     * strings contain "null".
     */
    private Double apiVersion;

    private static final String BASE_URL_END_FIELD = "/services";

    public SOAPConnection(ConnectionProvider<SOAPConnection> sourceConnectionProvider, ParamsBundle bundle, PartnerConnection partnerConnection) {
        this.sourceConnectionProvider = sourceConnectionProvider;
        this.paramsBundle = bundle;
        this.partnerConnection = partnerConnection;
    }

    public ApexClient getApexClient() {
        return apexClient;
    }

    public void setApexClient(ApexClient apexClient) {
        this.apexClient = apexClient;
    }

    public ConnectionProvider<SOAPConnection> getSourceConnectionProvider() {
        return sourceConnectionProvider;
    }

    public ParamsBundle getParamsBundle() {
        return paramsBundle;
    }

    public PartnerConnection getPartnerConnection() {
        return partnerConnection;
    }

    public void setPartnerConnection(PartnerConnection partnerConnection) {
        this.partnerConnection = partnerConnection;
    }

    public MetadataConnection getMetadataConnection() {
        return metadataConnection;
    }

    public void setMetadataConnection(MetadataConnection metadaaConnection) {
        this.metadataConnection = metadaaConnection;
    }

    public BulkConnection getBulkConnection() {
        return bulkConnection;
    }

    public void setBulkConnection(BulkConnection bulkConnection) {
        this.bulkConnection = bulkConnection;
    }

    /**
     * A connection counts as valid only when the partner connection exists and still has a config;
     * each provider's validate method returns this result.
     */
    public boolean isValid() {
        return partnerConnection != null && partnerConnection.getConfig() != null;
    }

    public Double getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(Double apiVersion) {
        this.apiVersion = apiVersion;
    }

    private String computeBaseUrl(String url)  {
        return url.substring(0, url.lastIndexOf(BASE_URL_END_FIELD));
    }

    /**
     * Returns null instead of failing when the partner connection or its config is missing.
     */
    public String retrieveSessionId() {
        return partnerConnection != null && partnerConnection.getConfig() != null ? partnerConnection.getConfig().getSessionId() : null;
    }

    public void setParamsBundle(ParamsBundle paramsBundle) {
        this.paramsBundle = paramsBundle;
    }

    /**
     * Used before building Bayeux clients; it checks only that the partner connection is non-null,
     * not that it has a config.
     */
    private void validatePartnerConnection() throws SalesforceException {
        if (partnerConnection == null) {
            throw new SalesforceException("Connection not yet initialized");
        }
    }

    protected SalesforceBayeuxClient getNewInstanceOfSalesforceBayeuxClient(boolean withReplay) throws SalesforceException {
        try {
            // Cometd endpoint is the base URL plus "/cometd/" plus the API version's string form.
            String serviceURL = computeBaseUrl(this.partnerConnection.getConfig().getServiceEndpoint())
                                    + "/cometd/"
                                    + getApiVersion();

            return new SalesforceBayeuxClient(this.partnerConnection, serviceURL, buildProxyDTO(), withReplay);
        } catch (MalformedURLException e) {
            // Only MalformedURLException is wrapped here, carrying an UNKNOWN_EXCEPTION status
            // code.
            throw new SalesforceException(StatusCode.UNKNOWN_EXCEPTION,
                    "Unable to configure connection for Subscription Processor API", e);
        }
    }

    public SalesforceBayeuxClient getBayeuxClient() throws SalesforceException {
        this.validatePartnerConnection();

        SalesforceBayeuxClient bayeuxClient = this.getNewInstanceOfSalesforceBayeuxClient(false);
        // The handshake and bounded wait run only when the new client has not already handshaken;
        // on timeout the client is disconnected before the exception so no half-open client is
        // left behind.
        if (!bayeuxClient.isHandshook()) {
            bayeuxClient.handshake();
            if (!bayeuxClient.waitFor(TIME_TO_WAIT_FOR_CONNECTION_MS, BayeuxClient.State.CONNECTED)) {
                bayeuxClient.disconnect();
                throw new SalesforceException("Waiting for Bayeux client connected state expired!");
            }
        }

        return bayeuxClient;
    }

    public SalesforceBayeuxClient getBayeuxClientWithReplay() throws SalesforceException {
        this.validatePartnerConnection();
        // Unlike getBayeuxClient, this returns the replay-enabled client without handshaking or
        // waiting for a connected state.
        return this.getNewInstanceOfSalesforceBayeuxClient(true);
    }

    /**
     * A new REST client is built on every call; the session id is read at this moment, so a later
     * session change reaches an existing client only through its setSessionId.
     */
    public PushEventRestClient getPushEventRestClient() {
        return new PushEventRestClient(this.paramsBundle,
                                        computeBaseUrl(this.partnerConnection.getConfig().getServiceEndpoint()),
                                        this.retrieveSessionId(),
                                        String.valueOf(this.getApiVersion()));
    }

    /**
     * Copies just the four proxy fields from the bundle; timeouts are not part of this DTO.
     */
    private ProxyDTO buildProxyDTO() {
        final ProxyDTO proxyDTO = new ProxyDTO();

        proxyDTO.setHost(paramsBundle.getProxyHost());
        proxyDTO.setPort(paramsBundle.getProxyPort());
        proxyDTO.setUsername(paramsBundle.getProxyUsername());
        proxyDTO.setPassword(paramsBundle.getProxyPassword());

        return proxyDTO;
    }
}
