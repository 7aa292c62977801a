/*
 * Logs in with username, password and security token against the configured URL, then builds the
 * Bulk, Metadata and Apex clients from that partner connection and returns them together with the
 * session id and API version. connect validates proxy settings and the API version before building
 * any client, and any failure while building is rethrown as a ConnectionException. The API version
 * is read from the last path segment of the service endpoint, or of the URL when no service
 * endpoint is set.
 */
package org.mule.extension.salesforce.internal.service.connection.basic;

import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.ws.ConnectorConfig;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.api.param.bundle.BasicParamsBundle;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.connection.AbstractConnectionService;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.runtime.api.connection.ConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicConnectionService extends AbstractConnectionService<BasicParamsBundle> {

  private static final Logger logger = LoggerFactory.getLogger(BasicConnectionService.class);

  @Override
  public SalesForceConnectionDTO<BasicParamsBundle> connect(BasicParamsBundle parametersBundle) throws ConnectionException {
    verifyProxy(parametersBundle);
    verifyApiVersion(parametersBundle);
    try {
      ConnectorConfig config = buildConfig(parametersBundle);

      // The partner connection must exist first, since the Bulk, Metadata and Apex builders read
      // its service endpoint and session id.
      PartnerConnection partnerConnection = createPartnerConnection(config);
      BulkConnection bulkConnection = createBulkConnection(partnerConnection, parametersBundle);
      MetadataConnection metadataConnection = createMetadataConnection(partnerConnection, parametersBundle);

      ApexClient apexClient = createApexClient(partnerConnection, parametersBundle);

      SalesForceConnectionDTO<BasicParamsBundle> sfConnectionDTO =
          new SalesForceConnectionDTO<BasicParamsBundle>(partnerConnection, bulkConnection, metadataConnection, apexClient);

      sfConnectionDTO.setAuthSessionId(partnerConnection.getConfig().getSessionId());
      sfConnectionDTO.setApiVersion(getApiVersion(parametersBundle));

      return sfConnectionDTO;

    } catch (Exception e) {
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  /**
   * Builds a login configuration based on the properties
   *
   * @return A login config
   * @throws ConnectionException if there was an error building the config
   */
  public ConnectorConfig buildConfig(BasicParamsBundle bundle) throws ConnectionException {
    ConnectorConfig result = new ConnectorConfig();
    super.fillConnectionConfig(result, bundle);
    result.setUsername(bundle.getConnectionAuthParams().getUsername());
    // The token is appended to the password, e.g. "secret" and "ABC" become "secretABC"; a null
    // token adds nothing.
    result.setPassword(bundle.getConnectionAuthParams().getPassword()
        + StringUtils.defaultString(bundle.getConnectionAuthParams().getSecurityToken()));

    String endpoint = bundle.getUrl();
    result.setAuthEndpoint(endpoint);

    // Without an explicit service endpoint the auth URL is used, which matches the precedence in
    // getApiVersion.
    if (bundle.getServiceEndpoint() != null) {
      result.setServiceEndpoint(bundle.getServiceEndpoint());
    } else {
      result.setServiceEndpoint(endpoint);
    }

    // A preset session id is applied only when the bundle supplies one.
    if (bundle.getSessionId() != null) {
      result.setSessionId(bundle.getSessionId());
    }
    return result;
  }

  public PartnerConnection createPartnerConnection(ConnectorConfig connectorConfig) throws ConnectionException {
    logger.debug("Creating a Salesforce session using " + connectorConfig.getUsername());
    try {
      PartnerConnection partnerConnection = Connector.newConnection(connectorConfig);

      logger.debug("Session established successfully at instance " + connectorConfig.getServiceEndpoint());
      return partnerConnection;
    } catch (ApiFault e) {
      // ApiFault carries its text in getExceptionMessage rather than getMessage.
      throw new ConnectionException(e.getExceptionMessage(), e);
    } catch (com.sforce.ws.ConnectionException e) {
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  @Override
  public Double getApiVersion(BasicParamsBundle parametersBundle) {
    if (parametersBundle.getServiceEndpoint() != null) {
      return computeApiVersion(parametersBundle.getServiceEndpoint());
    } else {
      return computeApiVersion(parametersBundle.getUrl());
    }
  }

  /**
   * Parses the text after the last "/", e.g. ".../Soap/u/39.0" gives 39.0. A URL without "/" is
   * parsed whole, and a trailing "/" leaves an empty string; when parsing fails, the result falls
   * back to RECOMMENDED_API_VERSION.
   */
  public Double computeApiVersion(String url) {
    String apiVersionAsString = url.substring(url.lastIndexOf("/") + 1, url.length());
    Double apiVersion;
    try {
      apiVersion = Double.parseDouble(apiVersionAsString);
    } catch (Exception e) {
      logger.warn("Unable to compute API version. Falling into default version: {}", RECOMMENDED_API_VERSION, e);
      apiVersion = RECOMMENDED_API_VERSION;
    }
    return apiVersion;
  }

}
