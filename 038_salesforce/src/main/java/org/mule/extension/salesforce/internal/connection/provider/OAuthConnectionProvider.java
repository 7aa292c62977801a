/*
 * Pooling provider for the authorization-code OAuth flow, in which the runtime supplies the token
 * state and the instance URL callback value. Before authorization it copies the current access
 * token and instance URL into the parent. connect registers each new connection with
 * ConnectionTracker and tags it with the resource owner id. onBorrow refreshes the token,
 * validates the connection and sets a one-shot flag, so the next validate call returns the stored
 * result without a server call. A failed borrow validation raises a CONNECTIVITY error unless the
 * fault relates to token expiration.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;

import org.apache.commons.lang3.StringUtils;
import org.mule.extension.salesforce.api.param.OAuth2Params;
import org.mule.extension.salesforce.api.utility.GetUserInfoResult;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.connection.tracking.ConnectionTracker;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.connectivity.oauth.AuthorizationCode;
import org.mule.runtime.extension.api.annotation.connectivity.oauth.OAuthCallbackValue;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.connectivity.oauth.AuthorizationCodeState;
import org.mule.runtime.extension.api.exception.ModuleException;

@AuthorizationCode(accessTokenUrl = "https://login.salesforce.com/services/oauth2/token", authorizationUrl = "https://login.salesforce.com/services/oauth2/authorize")
@Alias("config-with-oauth")
@DisplayName("OAuth v2.0")
public class OAuthConnectionProvider extends AbstractPoolingOauthConnectionProvider {

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuth2Params oAuth2Params;

  /**
   * Filled from the instance_url field of the token response payload.
   */
  @OAuthCallbackValue(expression = "#[payload.instance_url]")
  private String instanceId;
  /**
   * Token state read by onPreAuthorization, connect and onBorrow, and set through
   * setAuthorizationCodeState.
   */
  private AuthorizationCodeState authorizationCodeState;

  @Override
  public void onPreAuthorization() throws ConnectionException {
    try {
      setOAuth2AccessToken(authorizationCodeState.getAccessToken());
      setOAuth2instanceId(instanceId);
    } catch (Exception e) {
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }
  }

  @Override
  protected String getUsername(PartnerConnection partnerConnection) throws ConnectionException {
    try {
      return MapperFactory.dozerMapper().map(partnerConnection.getUserInfo(), GetUserInfoResult.class).getUserId();
    } catch (com.sforce.ws.ConnectionException e) {
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }
  }

  @Override
  public SOAPConnection connect() throws ConnectionException {
    SOAPConnection soapConnection = super.connect();
    // The connection is registered as a valid session. validate removes it again when a fault is
    // unrelated to token expiration.
    ConnectionTracker.getConnectionTracker().addConnectionToValidSesion(soapConnection);
    soapConnection.setResourceOwnerId(authorizationCodeState.getResourceOwnerId());
    return soapConnection;
  }

  @Override
  public void onBorrow(SOAPConnection connection) {
    // The latest access token from the state is pushed to the parent before validating.
    setOAuth2AccessToken(authorizationCodeState.getAccessToken());
    ConnectionValidationResult connectionValidationResult = validate(connection);
    // The flag is set after validate runs. The next validate call then returns that stored result
    // once and clears the flag.
    connection.setValidatedOnBorrow(true);

    if (!connectionValidationResult.isValid()) {
      verifyExceptionParticularity(connectionValidationResult, connection);
    }
  }

  @Override
  public ConnectionValidationResult validate(SOAPConnection connection) {
    // Example: onBorrow calls validate, which reaches the server and stores the result, then sets
    // the flag. The next validate clears the flag and returns the stored result, and the one after
    // that reaches the server again.
    if (connection.wasValidatedOnBorrow()) {
      connection.setValidatedOnBorrow(false);
    } else {
      try {
        connection.getPartnerConnection().getServerTimestamp();
        connection.setValidationResult(ConnectionValidationResult.success());
      } catch (com.sforce.ws.ConnectionException e) {
        // Falls back to a fixed message when the exception's own message is blank.
        String exceptionMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : "Unable to configure connection with %s.";
        if (e instanceof UnexpectedErrorFault) {
          exceptionMsg = ((UnexpectedErrorFault) e).getExceptionMessage();
          // Faults unrelated to token expiration drop the session from the tracker, while
          // token-expiration faults leave it registered.
          if (!ExceptionMessages.relatesToTokenExpiration(exceptionMsg)) {
            ConnectionTracker.getConnectionTracker().removeSession(connection);
          }
        }

        connection.setValidationResult(ConnectionValidationResult.failure(exceptionMsg, e));
      }
    }
    return connection.getValidationResult();
  }

  private void verifyExceptionParticularity(ConnectionValidationResult connectionValidationResult, SOAPConnection connection) {

    // Only UnexpectedErrorFault gets special handling; any other exception goes straight to the
    // generic error at the end.
    if (connectionValidationResult.getException() instanceof UnexpectedErrorFault) {
      UnexpectedErrorFault unexpectedErrorFault = (UnexpectedErrorFault) connectionValidationResult.getException();
      String message = unexpectedErrorFault.getExceptionMessage();

      if (unexpectedErrorFault.getExceptionCode().toString().equals("MUTUAL_AUTHENTICATION_FAILED")) {
        throw new ModuleException(message, SalesforceErrorType.CONNECTIVITY, new ConnectionException(message));
      }

      // Returning without throwing lets the borrow go ahead when the fault concerns token
      // expiration.
      if (ExceptionMessages.relatesToTokenExpiration(message)) {
        return;
      }
    }

    throw new ModuleException("Connection is no longer valid", SalesforceErrorType.CONNECTIVITY,
                              new ConnectionException("A connection error ocured"));
  }

  public AuthorizationCodeState getAuthorizationCodeState() {
    return authorizationCodeState;
  }

  public void setAuthorizationCodeState(AuthorizationCodeState state) {
    this.authorizationCodeState = state;
  }

  public OAuth2Params getoAuth2Params() {
    return oAuth2Params;
  }

  public void setoAuth2Params(OAuth2Params oAuth2Params) {
    this.oAuth2Params = oAuth2Params;
  }
}
