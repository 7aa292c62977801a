/*
 * Base connection provider that validates settings and assembles the SOAPConnection. connect
 * checks the API version against a supported range and checks the proxy settings, then asks the
 * subclass for a PartnerConnection. From that connection's service endpoint and session it derives
 * the bulk REST endpoint, a metadata endpoint and an Apex client. fillConnectionConfig applies the
 * shared timeouts, optional debug logging and proxy settings to a ConnectorConfig; connect calls
 * it for the metadata config and the OAuth subclass calls it for its partner config. Subclasses
 * supply the version, session, user name, timeouts, client id and partner connection through the
 * abstract methods.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.async.AsyncApiException;
import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.CallOptions_element;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.MessageHandler;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.mule.connectors.commons.template.connection.ConnectorConnectionProvider;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.connection.ProxyAuthenticator;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection provider responsible for creating connections to Salesforce.
 * 
 *
 */
public abstract class AbstractConnectionProvider extends ConnectorConnectionProvider<SOAPConnection> {

  /** Recommended value for Salesforce API Version. */
  public static final String VERSION_DEFAULT_VALUE = "42.0";
  /**
   * Parsed from VERSION_DEFAULT_VALUE so the two stay in step; connect treats it as the highest
   * accepted version.
   */
  public static final double RECOMMENDED_API_VERSION = Double.valueOf(VERSION_DEFAULT_VALUE);

  private static final Logger logger = LoggerFactory.getLogger(AbstractConnectionProvider.class);

  /**
   * Lowest version connect accepts; versions from here up to, but not including, the recommended
   * one only produce a warning.
   */
  private static final double MIN_SUPPORTED_API_VERSION = 37.0;

  /**
   * connect and fillConnectionConfig call its getters without a null check.
   */
  @ParameterGroup(name = "Proxy")
  @Placement(order = 4)
  @NullSafe
  private ProxySettingsParams proxySettingsParams;


  /**
   * Turns off manual login and compression and takes both timeouts from the subclass before the
   * debug and proxy settings are added.
   */
  protected void fillConnectionConfig(ConnectorConfig connectorConfig) {
    connectorConfig.setManualLogin(false);
    connectorConfig.setCompression(false);
    connectorConfig.setConnectionTimeout(getConnectionTimeout());
    connectorConfig.setReadTimeout(getReadTimeout());
    // The handler is attached only if debug logging is enabled when this method runs, so turning
    // on debug later leaves existing configs unchanged. It logs every request and response body
    // decoded as UTF-8.
    if (logger.isDebugEnabled()) {
      connectorConfig.addMessageHandler(new MessageHandler() {

        @Override
        public void handleResponse(URL endpoint, byte[] response) {
          logger.debug("Receiving response from " + endpoint.toString());
          logger.debug(new String(response, Charset.forName("UTF-8")));

        }

        @Override
        public void handleRequest(URL endpoint, byte[] request) {
          logger.debug("Sending request to " + endpoint.toString());
          logger.debug(new String(request, Charset.forName("UTF-8")));
        }

      });
    }
    final String proxyHost = getProxySettingsParams().getProxyHost();
    final Integer proxyPort = getProxySettingsParams().getProxyPort();
    // Proxy settings apply only to a non-empty host, so an empty host is ignored here. A host
    // without a port fails with IllegalArgumentException.
    if (StringUtils.isNotEmpty(proxyHost)) {
      if (proxyPort == null) {
        throw new IllegalArgumentException("Proxy port cannot be null");
      }
      // Both user name and password must be non-empty. Authenticator.setDefault replaces the
      // JVM-wide default, which affects every connection in the process. If either value is
      // missing, only the host and port are set, without credentials.
      if (StringUtils.isNotEmpty(getProxySettingsParams().getProxyUsername())
          && StringUtils.isNotEmpty(getProxySettingsParams().getProxyPassword())) {
        // proxy credentials are supplied through a default Authenticator
        Authenticator.setDefault(new ProxyAuthenticator(getProxySettingsParams()));
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        connectorConfig.setProxy(proxy);
      } else {
        connectorConfig.setProxy(proxyHost, proxyPort);
      }
    }

  }



  /**
   * The steps run in a fixed order: version check, proxy checks, partner connection, then the
   * endpoints derived from it, because each later step reads the partner config. AsyncApiException
   * from building the bulk client and the SOAP library's ConnectionException are both rethrown as
   * the runtime's ConnectionException.
   */
  public SOAPConnection connect() throws ConnectionException {
    try {
      Map<String, String> errors = new HashMap<>();
      Double apiVersion = getApiVersion();
      // Worked cases: 36.0 throws, 40.0 logs a warning, 42.0 passes silently and 43.0 throws. A
      // null version fails with NullPointerException when it is unboxed for the comparison.
      if (apiVersion < MIN_SUPPORTED_API_VERSION) {
        throw new ConnectionException(
                                      "Unsupported API version " + apiVersion + " Recommended version is "
                                          + RECOMMENDED_API_VERSION);
      } else if (apiVersion < RECOMMENDED_API_VERSION) {
        logger.warn("API version " + apiVersion + " is lower than the recommended " + RECOMMENDED_API_VERSION
            + " " + "version");
      } else if (apiVersion > RECOMMENDED_API_VERSION) {
        throw new ConnectionException(
                                      "Unsupported API version " + apiVersion + " Recommended version is "
                                          + RECOMMENDED_API_VERSION);
      }

      // These checks run whenever a host is given, even an empty one, and collect every problem
      // before failing. A null port and a negative port write the same 'port' key, but the two
      // cannot occur together.
      if (proxySettingsParams.getProxyHost() != null) {
        if (proxySettingsParams.getProxyHost().isEmpty()) {
          errors.put("host", "This property cannot be empty");
        }

        if (proxySettingsParams.getProxyPort() == null) {
          errors.put("port", "This property cannot be null when host is set.");
        }

        if (proxySettingsParams.getProxyPort() != null && proxySettingsParams.getProxyPort() < 0) {
          errors.put("port", "This property cannot be a negative number when host is set.");
        }

        if (proxySettingsParams.getProxyUsername() != null && proxySettingsParams.getProxyUsername().isEmpty()) {
          errors.put("username", "This property cannot be empty when host is set.");
        }
      }

      // Throws only if a check failed, with every collected message in one ConnectionException;
      // for example, host and port errors are reported together.
      Optional.of(errors)
          .filter(Map::isEmpty)
          .orElseThrow(() -> new ConnectionException(String.format("Errors{details='Invalid proxy properties.', errors=%s}",
                                                                   errors)));

      PartnerConnection partnerConnection = createPartnerConnection();

      // At this point the endpoint field has its actual value retrieved in the
      // partnerConnection object
      final String partnerUrlField = partnerConnection.getConfig().getServiceEndpoint();
      // The bulk, metadata and Apex endpoints are all derived from this value, so a blank one
      // stops the connection here.
      if (StringUtils.isBlank(partnerUrlField)) {
        throw new SalesforceException("Partner URL could not be retrieved");
      }
      String baseUrl = SalesforceUtils.computeBaseUrl(partnerUrlField);
      // With API version 42.0 the bulk endpoint is the base URL followed by
      // '/services/async/42.0'. It is stored on the partner config before BulkConnection is built
      // from that same config.
      String restEndpoint = baseUrl + "/services/async/" + getApiVersion();
      partnerConnection.getConfig().setRestEndpoint(restEndpoint);

      // Get the JAVA API to create JOB
      BulkConnection bulkConnection = new BulkConnection(partnerConnection.getConfig());

      // Swaps the '/Soap/u/' segment for '/Soap/m/', keeping the host and version. An endpoint
      // without that segment is used unchanged.
      String metadataServiceEndpoint = partnerUrlField.replace("/Soap/u/", "/Soap/m/");
      // A separate config is used, so the metadata endpoint and fillConnectionConfig settings do
      // not change the partner config that the bulk client shares.
      ConnectorConfig connectorConfig = new ConnectorConfig();
      connectorConfig.setUsername(partnerConnection.getConfig().getUsername());
      connectorConfig.setPassword(partnerConnection.getConfig().getPassword());
      connectorConfig.setAuthEndpoint(partnerConnection.getConfig().getAuthEndpoint());
      // The session id comes from the subclass rather than from the partner config; the OAuth
      // subclass returns its access token.
      connectorConfig.setSessionId(getSessionId(partnerConnection));
      connectorConfig.setServiceEndpoint(metadataServiceEndpoint);

      fillConnectionConfig(connectorConfig);

      MetadataConnection metadataConnection = new MetadataConnection(connectorConfig);
      // Call options carrying the client id are set only when the subclass returns a non-null id.
      if (getClientId() != null) {
        CallOptions_element callOptions = new CallOptions_element();
        callOptions.setClient(getClientId());
        metadataConnection.__setCallOptions(callOptions);
      }

      ApexClient apexClient =
          new ApexClient(getProxySettingsParams(), getConnectionTimeout(), getReadTimeout(),
                         SalesforceUtils.computeBaseUrl(partnerUrlField), getSessionId(partnerConnection));

      logger.info("Connection established.");
      // The user name is requested from the subclass here, and that call may throw
      // ConnectionException.
      return new SOAPConnection(getUsername(partnerConnection), getConnectionTimeout(), getReadTimeout(), getProxySettingsParams(),
                                partnerConnection, bulkConnection, getApiVersion(), metadataConnection, apexClient);
    } catch (AsyncApiException e) {
      throw new ConnectionException(String.format("Unable to configure connection with %s.", "Bulk Api"), e);
    } catch (com.sforce.ws.ConnectionException e) {
      throw new ConnectionException(e);
    }
  }

  protected abstract Double getApiVersion();

  protected abstract String getSessionId(PartnerConnection partnerConnection);

  protected abstract String getUsername(PartnerConnection partnerConnection) throws ConnectionException;

  protected abstract PartnerConnection createPartnerConnection() throws ConnectionException;

  protected abstract Integer getConnectionTimeout();

  protected abstract Integer getReadTimeout();

  protected abstract String getClientId();

  public ProxySettingsParams getProxySettingsParams() {
    return proxySettingsParams;
  }

  public void setProxySettingsParams(ProxySettingsParams proxySettingsParams) {
    this.proxySettingsParams = proxySettingsParams;
  }


}
