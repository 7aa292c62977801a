/*
 * Builds the Bulk, Metadata and Apex clients from a partner connection that is already logged in,
 * reusing its service endpoint and session id, and gives subclasses shared checks for API version
 * and proxy settings. Subclasses implement connect and getApiVersion, and must create the partner
 * connection before calling the create methods, since each one reads its endpoint and fails when
 * it is blank. fillConnectionConfig applies timeouts, debug logging and proxy settings to a
 * ConnectorConfig, and createMetadataConnection runs it on a fresh config.
 */
package org.mule.extension.salesforce.internal.service.connection;

import static java.lang.String.format;

import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.CallOptions_element;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.StatusCode;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.MessageHandler;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;
import org.mule.extension.salesforce.api.param.bundle.ParamsBundle;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;
import org.mule.modules.salesforce.ProxyAuthenticator;
import org.mule.modules.salesforce.validator.ValidatorFactory;
import org.mule.modules.salesforce.validator.ValidatorService;
import org.mule.modules.salesforce.validator.dto.ProxyValidator;
import org.mule.runtime.api.connection.ConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConnectionService<PB extends ParamsBundle> {

  private static final Logger logger = LoggerFactory.getLogger(AbstractConnectionService.class);

  /**
   * Upper bound accepted by verifyApiVersion; values above it are rejected.
   */
  public static final double RECOMMENDED_API_VERSION = 39.0;

  /**
   * Lowest version verifyApiVersion accepts; anything below it fails the connection.
   */
  private static final double MIN_SUPPORTED_API_VERSION = 37.0;
  /**
   * Path segments swapped in the partner endpoint to get the metadata endpoint, e.g.
   * ".../services/Soap/u/39.0" becomes ".../services/Soap/m/39.0".
   */
  private static final String PARTNER_URL_PLACEHOLDER = "/Soap/u/";
  private static final String METADATA_URL_PLACEHOLDER = "/Soap/m/";

  /**
   * Bulk endpoint is the base URL plus "/services/async/" plus the bundle's version, e.g. version
   * 39.0 yields base + "/services/async/39.0". The rest endpoint is written into the partner
   * connection's own config, and the BulkConnection is built from that same config object.
   */
  protected BulkConnection createBulkConnection(PartnerConnection partnerConnection, PB bundle) throws SalesforceException {
    String partnerUrlField = partnerConnection.getConfig().getServiceEndpoint();
    if (StringUtils.isBlank(partnerUrlField)) {
      throw new SalesforceException(
                                    format("Unable to configure connection with %s.", "Bulk Api") + "Partner URL could not be retrieved");
    }

    try {
      String baseUrl = SalesforceUtils.computeBaseUrl(partnerUrlField);
      String restEndpoint = baseUrl + "/services/async/" + getApiVersion(bundle);

      partnerConnection.getConfig().setRestEndpoint(restEndpoint);
      return new BulkConnection(partnerConnection.getConfig());
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      throw new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, format("Unable to configure connection with %s.", "Bulk Api"), e);
    }
  }

  protected MetadataConnection createMetadataConnection(PartnerConnection partnerConnection, PB bundle)
      throws ConnectionException, SalesforceException {
    if (partnerConnection == null) {
      throw new ConnectionException("Connection not yet initialized");
    }

    String partnerUrlField = partnerConnection.getConfig().getServiceEndpoint();
    if (StringUtils.isBlank(partnerUrlField)) {
      throw new SalesforceException(
                                    format("Unable to configure connection with %s.", "Metadata Api") + "Partner URL could not be retrieved");
    }

    String metadataServiceEndpoint = partnerUrlField.replace(PARTNER_URL_PLACEHOLDER, METADATA_URL_PLACEHOLDER);
    // A separate config copies the partner credentials and session id but points at the metadata
    // endpoint, so the partner config is left unchanged.
    ConnectorConfig connectorConfig = new ConnectorConfig();
    connectorConfig.setUsername(partnerConnection.getConfig().getUsername());
    connectorConfig.setPassword(partnerConnection.getConfig().getPassword());
    connectorConfig.setAuthEndpoint(partnerConnection.getConfig().getAuthEndpoint());
    connectorConfig.setSessionId(retrieveSessionId(partnerConnection));
    connectorConfig.setServiceEndpoint(metadataServiceEndpoint);

    // Applied after the credentials are set; it only touches timeouts, compression, login mode,
    // logging and proxy, not endpoints or credentials.
    fillConnectionConfig(connectorConfig, bundle);

    MetadataConnection metadataConnection;
    try {
      metadataConnection = new MetadataConnection(connectorConfig);
    } catch (com.sforce.ws.ConnectionException e) {
      throw new ConnectionException(e.getMessage(), e);
    }

    // Runs after construction because call options are set on the connection object, not on the
    // config.
    configureConnectionOptions(metadataConnection, bundle);

    return metadataConnection;
  }

  /**
   * Unlike the other clients, the Apex client takes proxy and timeout values straight from the
   * bundle instead of from a ConnectorConfig, plus the base URL and the partner session id.
   */
  protected ApexClient createApexClient(PartnerConnection partnerConnection, PB bundle) throws SalesforceException {
    String partnerUrlField = partnerConnection.getConfig().getServiceEndpoint();
    if (StringUtils.isBlank(partnerUrlField)) {
      throw new SalesforceException(
                                    format("Unable to configure connection with %s.", "Apex Api") + "Partner URL could not be retrieved");
    }

    try {
      String basePath = SalesforceUtils.computeBaseUrl(partnerUrlField);
      return new ApexClient(bundle.getProxyHost(), bundle.getProxyPort(), bundle.getProxyUsername(),
                            bundle.getProxyPassword(), bundle.getConnectionTimeout(), bundle.getReadTimeout(), basePath,
                            retrieveSessionId(partnerConnection));
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      throw new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, format("Unable to configure connection with %s.", "Apex Api"), e);
    }
  }

  /**
   * Returns null when either the connection or its config is absent.
   */
  public String retrieveSessionId(PartnerConnection partnerConnection) {
    return ((partnerConnection != null) && (partnerConnection.getConfig() != null))
        ? partnerConnection.getConfig().getSessionId()
        : null;
  }

  public abstract SalesForceConnectionDTO<PB> connect(PB parametersBundle) throws ConnectionException;

  public abstract Double getApiVersion(PB parametersBundle);

  /**
   * Accepted range is 37.0 to 39.0 inclusive: 38.0 only logs a warning, 39.0 passes silently,
   * while 36.0 and 40.0 both throw.
   */
  protected void verifyApiVersion(PB parametersBundle) throws ConnectionException {
    Double apiVersion = getApiVersion(parametersBundle);
    if (apiVersion < MIN_SUPPORTED_API_VERSION) {
      throw new ConnectionException("Unsupported API version " + apiVersion + " Recommended version is "
          + RECOMMENDED_API_VERSION);
    } else if (apiVersion < RECOMMENDED_API_VERSION) {
      logger.warn("API version " + apiVersion + " is lower than the recommended " + RECOMMENDED_API_VERSION + " version");
    } else if (apiVersion > RECOMMENDED_API_VERSION) {
      throw new ConnectionException("Unsupported API version " + apiVersion + " Recommended version is "
          + RECOMMENDED_API_VERSION);
    }
  }

  /**
   * Wraps a SalesforceException from the proxy validator into a ConnectionException so callers see
   * a single exception type.
   */
  protected void verifyProxy(PB parametersBundle) throws ConnectionException {
    try {
      ValidatorService validatorService = new ValidatorService(new ValidatorFactory());
      validatorService.validate(ProxyValidator.class, parametersBundle.buildProxyDTO());
    } catch (SalesforceException e) {
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  protected void fillConnectionConfig(ConnectorConfig connectorConfig, PB bundle) {


    connectorConfig.setManualLogin(false);
    connectorConfig.setCompression(false);
    connectorConfig.setConnectionTimeout(bundle.getConnectionTimeout());
    connectorConfig.setReadTimeout(bundle.getReadTimeout());

    // The handler is attached only if debug logging is on when the config is built; it logs full
    // request and response bodies decoded as UTF-8.
    if (logger.isDebugEnabled()) {
      connectorConfig.addMessageHandler(new MessageHandler() {

        public void handleRequest(URL endpoint, byte[] request) {
          logger.debug("Sending request to " + endpoint.toString());
          logger.debug(new String(request, Charset.forName("UTF-8")));
        }

        public void handleResponse(URL endpoint, byte[] response) {
          logger.debug("Receiving response from " + endpoint.toString());
          logger.debug(new String(response, Charset.forName("UTF-8")));
        }
      });

    }
    String proxyHost = bundle.getProxyHost();
    Integer proxyPort = bundle.getProxyPort();
    // A proxy is configured only for a non-empty host, and a host then requires a port.
    if (StringUtils.isNotEmpty(proxyHost)) {
      if (proxyPort == null) {
        throw new IllegalArgumentException("Proxy port cannot be null");
      }

      // With both username and password, a ProxyAuthenticator is installed through
      // Authenticator.setDefault, which applies to the whole JVM, and an explicit HTTP proxy is
      // set; with either missing only host and port are used.
      if (StringUtils.isNotEmpty(bundle.getProxyUsername()) && StringUtils.isNotEmpty(bundle.getProxyPassword())) {
        ProxyAuthenticator proxyAuthenticator = new ProxyAuthenticator(bundle.getProxyUsername(), bundle.getProxyPassword());
        Authenticator.setDefault(proxyAuthenticator);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        connectorConfig.setProxy(proxy);
      } else {
        connectorConfig.setProxy(proxyHost, proxyPort);
      }
    }
  }

  /**
   * Call options are set only when a client id is present; otherwise the connection keeps its
   * defaults.
   */
  private void configureConnectionOptions(MetadataConnection metadataConnection, ParamsBundle paramsBundle) {
    if (paramsBundle.getClientId() != null) {
      CallOptions_element callOptions = new CallOptions_element();
      callOptions.setClient(paramsBundle.getClientId());
      metadataConnection.__setCallOptions(callOptions);
    }
  }

}
