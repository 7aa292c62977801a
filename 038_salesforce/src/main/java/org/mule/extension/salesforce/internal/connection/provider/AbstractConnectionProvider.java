/*
 * Builds a SOAPConnection that bundles the partner, bulk, metadata, Apex and HTTP clients for
 * Salesforce, all sharing one login session. connect() checks the API version and the proxy
 * settings, then chooses a plain or a mutual-TLS ConnectorConfig. It then asks the subclass for
 * the partner connection and derives the bulk REST endpoint and the metadata SOAP endpoint from
 * the partner service endpoint. Subclasses supply credentials, the session id, timeouts, the API
 * version and the client id through abstract hooks. fillConnectionConfig applies the shared
 * timeouts, debug logging and proxy to a config, and validate turns a connection check into a
 * validation result.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.garletia.connectors.commons.template.connection.provider.ConnectorConnectionProvider;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.CallOptions_element;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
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
import org.mule.extension.salesforce.api.param.MutualTLSParams;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.internal.connection.HttpClientService;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.connection.provider.mutualauthentication.MutualAuthenticationConnectorConfig;
import org.mule.extension.salesforce.internal.connection.provider.mutualauthentication.MutualAuthenticationWrapper;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.connection.ProxyAuthenticator;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConnectionProvider implements ConnectorConnectionProvider<SOAPConnection> {

  /**
   * Exception code that verifyExceptionParticularity compares against the code of an
   * UnexpectedErrorFault.
   */
  protected static final String MUTUAL_AUTHENTICATION_FAILED = "MUTUAL_AUTHENTICATION_FAILED";

  public static final String VERSION_DEFAULT_VALUE = "46.0";

  /**
   * Parsed from VERSION_DEFAULT_VALUE, so 46.0; connect rejects any version above it and only
   * warns for versions below it, down to MIN_SUPPORTED_API_VERSION.
   */
  public static final double RECOMMENDED_API_VERSION = Double.valueOf(VERSION_DEFAULT_VALUE);

  private static final Logger logger = LoggerFactory.getLogger(AbstractConnectionProvider.class);

  private static final double MIN_SUPPORTED_API_VERSION = 37.0;

  @ParameterGroup(name = "Proxy")
  @Placement(order = 4)
  @NullSafe
  private ProxySettingsParams proxySettingsParams;

  @ParameterGroup(name = "Mutual TLS")
  @Placement(order = 5)
  @NullSafe
  private MutualTLSParams mutualTLSParams;

  /**
   * Applied to the partner config (via the OAuth subclass) and to the metadata config; it turns
   * off manual login and compression and copies the timeouts from the subclass hooks.
   */
  protected void fillConnectionConfig(com.sforce.ws.ConnectorConfig config) {
    config.setManualLogin(false);

    config.setCompression(false);

    config.setConnectionTimeout(getConnectionTimeout());
    config.setReadTimeout(getReadTimeout());

    // The handler is registered only when debug logging is on, so request and response bodies are
    // decoded as UTF-8 and logged only in that case.
    if (logger.isDebugEnabled()) {
      config.addMessageHandler(new MessageHandler() {

        @Override
        public void handleRequest(URL url, byte[] bytes) {
          logger.debug("Sending request to " + url.toString());
          logger.debug(new String(bytes, Charset.forName("UTF-8")));
        }

        @Override
        public void handleResponse(URL url, byte[] bytes) {
          logger.debug("Receiving response from " + url.toString());
          logger.debug(new String(bytes, Charset.forName("UTF-8")));
        }
      });
    }

    final String proxyHost = getProxySettingsParams().getProxyHost();
    final Integer proxyPort = getProxySettingsParams().getProxyPort();

    // A proxy is set only for a non-empty host; a host with no port fails here with
    // IllegalArgumentException rather than ConnectionException.
    if (StringUtils.isNotEmpty(proxyHost)) {
      if (proxyPort == null) {
        throw new IllegalArgumentException("Proxy port cannot be null");
      }

      // When both username and password are present, the credentials go through
      // Authenticator.setDefault, which is JVM-wide; otherwise the host and port overload sets an
      // unauthenticated proxy.
      if (StringUtils.isNotEmpty(getProxySettingsParams().getProxyUsername())
          && StringUtils.isNotEmpty(getProxySettingsParams().getProxyPassword())) {
        Authenticator.setDefault(new ProxyAuthenticator(getProxySettingsParams()));
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        config.setProxy(proxy);
      } else {
        config.setProxy(proxyHost, proxyPort);
      }
    }
  }

  @Override
  public SOAPConnection connect() throws ConnectionException {
    try {
      Map<String, String> errors = new HashMap<>();
      // Worked cases: 36.0 fails, 37.0 to 45.x connect with a warning, 46.0 connects silently, and
      // 47.0 fails.
      Double apiVersion = getApiVersion();
      if (apiVersion < MIN_SUPPORTED_API_VERSION) {
        throw new ConnectionException("Unsupported API version " + apiVersion + " Recommended version is "
            + RECOMMENDED_API_VERSION);
      } else if (apiVersion < RECOMMENDED_API_VERSION) {
        logger.warn("API version " + apiVersion + " is lower than the recommended " + RECOMMENDED_API_VERSION + " version");
      } else if (apiVersion > RECOMMENDED_API_VERSION) {
        throw new ConnectionException("Unsupported API version " + apiVersion + " Recommended version is "
            + RECOMMENDED_API_VERSION);
      }

      // All proxy problems are collected before failing once; a null host skips these checks
      // entirely.
      if (proxySettingsParams.getProxyHost() != null) {
        if (proxySettingsParams.getProxyHost().isEmpty()) {
          errors.put("host", "This property cannot be empty");
        }
        if (proxySettingsParams.getProxyPort() == null) {
          errors.put("port", "This property cannot be null when host is set.");
        }
        if (proxySettingsParams.getProxyPort() != null && proxySettingsParams.getProxyPort().intValue() < 0) {
          errors.put("port", "This property cannot be a negative number when host is set.");
        }
        if (proxySettingsParams.getProxyUsername() != null && proxySettingsParams.getProxyUsername().isEmpty()) {
          errors.put("username", "This property cannot be empty when host is set.");
        }
      }
      // Throws a single ConnectionException that lists every collected error when the map is
      // non-empty; otherwise execution continues.
      Optional.of(errors)
          .filter(Map::isEmpty)
          .orElseThrow(() -> new ConnectionException(String.format("Errors{details='Invalid proxy properties.', errors=%s}",
                                                                   errors)));

      com.sforce.ws.ConnectorConfig config;
      MutualAuthenticationWrapper wrapper = null;

      // Mutual TLS is used only when both the keystore path and the password are set; the
      // wrapper's SSL context then backs both the partner config and the metadata config.
      if (mutualTLSParams != null && mutualTLSParams.getMutualTlsKeystorePath() != null
          && mutualTLSParams.getMutualTlsKeystorePassword() != null) {
        wrapper = new MutualAuthenticationWrapper(mutualTLSParams.getMutualTlsKeystorePath(),
                                                  mutualTLSParams.getMutualTlsKeystorePassword());
        config = new MutualAuthenticationConnectorConfig(wrapper.getSslContext());
      } else {
        config = new com.sforce.ws.ConnectorConfig();
      }

      if (wrapper != null) {
        // TLS is applied before createPartnerConnection, so the login call itself goes over the
        // mutual-TLS setup.
        wrapper.setMutualTLSAuthentication(config);
      }

      PartnerConnection partnerConnection = createPartnerConnection(config);

      if (wrapper != null) {
        // The wrapper's changePort runs on the config held by the partner connection after login,
        // before its endpoint is read below.
        MutualAuthenticationWrapper.changePort(partnerConnection.getConfig());
      }

      // The subclass sets this endpoint while creating the partner connection; the bulk and
      // metadata endpoints are both derived from it, so a blank value stops the connection here.
      String partnerUrlField = partnerConnection.getConfig().getServiceEndpoint();
      if (StringUtils.isBlank(partnerUrlField)) {
        throw new SalesforceException("Partner URL could not be retrieved");
      }

      String baseUrl = SalesforceUtils.computeBaseUrl(partnerUrlField);
      // For example, with the base URL from computeBaseUrl and version 46.0, this gives
      // "<base>/services/async/46.0".
      String restEndpoint = baseUrl + "/services/async/" + getApiVersion();

      partnerConnection.getConfig().setRestEndpoint(restEndpoint);
      // The bulk connection reuses the partner config, so it gets the same session, proxy and
      // timeouts.
      BulkConnection bulkConnection = new BulkConnection(partnerConnection.getConfig());

      // The metadata endpoint is derived from the partner SOAP endpoint
      String metadataServiceEndpoint = partnerUrlField.replace("/Soap/u/", "/Soap/m/");

      // A separate config is built so that setting the metadata endpoint does not overwrite the
      // partner service endpoint.
      com.sforce.ws.ConnectorConfig connectorConfig;
      if (wrapper != null) {
        connectorConfig = new MutualAuthenticationConnectorConfig(wrapper.getSslContext());
      } else {
        connectorConfig = new com.sforce.ws.ConnectorConfig();
      }

      connectorConfig.setUsername(partnerConnection.getConfig().getUsername());
      connectorConfig.setPassword(partnerConnection.getConfig().getPassword());
      connectorConfig.setAuthEndpoint(partnerConnection.getConfig().getAuthEndpoint());
      // The session id comes from the subclass hook, so metadata calls reuse the partner login
      // session.
      connectorConfig.setSessionId(getSessionId());
      connectorConfig.setServiceEndpoint(metadataServiceEndpoint);

      // The shared settings are applied after the credentials are copied; mutual TLS is applied
      // afterwards, as for the partner config.
      fillConnectionConfig(connectorConfig);

      if (wrapper != null) {
        wrapper.setMutualTLSAuthentication(connectorConfig);
      }

      MetadataConnection metadataConnection = new MetadataConnection(connectorConfig);

      // The client id is sent as a call option only when the subclass provides one.
      if (getClientId() != null) {
        CallOptions_element callOptions = new CallOptions_element();

        callOptions.setClient(getClientId());
        metadataConnection.__setCallOptions(callOptions);
      }
      ApexClient apexClient =
          new ApexClient(getProxySettingsParams(), getConnectionTimeout(), getReadTimeout(),
                         SalesforceUtils.computeBaseUrl(partnerUrlField), getSessionId());
      logger.info("Connection established");
      HttpClientService httpClientService =
          new HttpClientService(proxySettingsParams, getConnectionTimeout(), getReadTimeout());

      return new SOAPConnection(getUsername(partnerConnection),
                                this.getConnectionTimeout(),
                                this.getReadTimeout(),
                                getProxySettingsParams(),
                                partnerConnection,
                                bulkConnection,
                                getApiVersion(),
                                metadataConnection,
                                apexClient,
                                httpClientService,
                                isClearNullFields());
    } catch (AsyncApiException e) {
      // AsyncApiException can come from building the BulkConnection above.
      throw new ConnectionException(String.format("Unable to configure connection with %s.", "Bulk Api"), e);
    } catch (com.sforce.ws.ConnectionException e) {
      throw new ConnectionException(e);
    }
  }

  protected abstract boolean isClearNullFields();

  protected abstract Double getApiVersion();

  public abstract String getSessionId();

  /**
   * Get the username
   */
  protected abstract String getUsername(PartnerConnection connection) throws ConnectionException;

  /**
   * Must log in and leave a service endpoint on the returned connection's config, because connect
   * reads that endpoint immediately afterwards.
   */
  protected abstract PartnerConnection createPartnerConnection(com.sforce.ws.ConnectorConfig config) throws ConnectionException;

  protected abstract Integer getConnectionTimeout();

  protected abstract Integer getReadTimeout();

  protected abstract String getClientId();

  public ProxySettingsParams getProxySettingsParams() {
    return proxySettingsParams;
  }

  public void setProxySettingsParams(ProxySettingsParams proxySettingsParams) {
    this.proxySettingsParams = proxySettingsParams;
  }

  /**
   * Takes a failed result whose exception is set. Only a cause of UnexpectedErrorFault with code
   * MUTUAL_AUTHENTICATION_FAILED throws, as a CONNECTIVITY ModuleException carrying the fault's
   * message; any other failure returns and leaves handling to the caller.
   */
  protected void verifyExceptionParticularity(ConnectionValidationResult connectionValidationResult) {
    if (connectionValidationResult.getException().getCause() instanceof UnexpectedErrorFault) {
      UnexpectedErrorFault unexpectedErrorFault = (UnexpectedErrorFault) connectionValidationResult.getException().getCause();
      if (unexpectedErrorFault.getExceptionCode().toString().equals(MUTUAL_AUTHENTICATION_FAILED)) {
        String message = unexpectedErrorFault.getExceptionMessage();
        throw new ModuleException(message, SalesforceErrorType.CONNECTIVITY,
                                  new org.mule.runtime.api.connection.ConnectionException(message));
      }
    }
  }

  /**
   * Any exception from the connection check becomes a failure carrying its message rather than
   * propagating.
   */
  @Override
  public ConnectionValidationResult validate(SOAPConnection connection) {
    try {
      connection.validate();
      return ConnectionValidationResult.success();
    } catch (Exception e) {
      return ConnectionValidationResult.failure(e.getMessage(), e);
    }
  }
}
