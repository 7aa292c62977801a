/*
 * Deprecated pooling provider that authorizes with a JWT bearer token it assembles by hand.
 * onPreAuthorization base64url-encodes a header and a claims object and joins them with a dot. It
 * signs those bytes with SHA256WithRSA using a key from the configured keystore, appends the
 * encoded signature after a second dot, and sends the result to the token endpoint. The username
 * is the configured principal.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.soap.partner.PartnerConnection;

import java.io.InputStream;
import java.security.KeyStore;
import java.text.MessageFormat;

import org.apache.commons.codec.binary.Base64;
import org.mule.extension.salesforce.api.param.OAuthParams;
import org.mule.extension.salesforce.internal.service.connection.oauth.SignerService;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

@Alias("oauth-jwt")
@DisplayName("OAuth JWT (Deprecated)")
public class JWTConnectionProvider extends AbstractPoolingOauthConnectionProvider {

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuthParams  oAuthParams;

  @Override
  public void onPreAuthorization() throws ConnectionException {
    try (final InputStream keystoreResourceStream = getKeyStoreResourceStream(oAuthParams.getKeyStore())) {
      final String tokenEndpoint = oAuthParams.getTokenEndpoint();
      final String jwtHeader = "{\"alg\":\"RS256\"}";
      // In MessageFormat, braces quoted as '{' and '}' are literal. The unquoted {0} to {3} are
      // filled from claimsArray in order: consumer key, principal, audience and expiry.
      final String claimsTemplate =
          "'{'\"iss\": \"{0}\", \"prn\": \"{1}\", \"aud\": \"{2}\", \"exp\": \"{3}\"'}'";

      StringBuilder token = new StringBuilder();

      token.append(Base64.encodeBase64URLSafeString(jwtHeader.getBytes("UTF-8")));
      token.append(".");

      String[] claimsArray = new String[4];
      claimsArray[0] = oAuthParams.getConsumerKey();
      claimsArray[1] = oAuthParams.getPrincipal();
      // The audience is derived from the token endpoint by computeBaseUrl.
      claimsArray[2] = SalesforceUtils.computeBaseUrl(tokenEndpoint);
      // Expiry is five minutes from now in epoch seconds. For example, 5,000,999 ms becomes 5,000
      // s, plus 300 gives 5,300.
      claimsArray[3] = Long.toString((System.currentTimeMillis() / 1000) + 300);

      MessageFormat claims = new MessageFormat(claimsTemplate);
      String payload = claims.format(claimsArray);

      token.append(Base64.encodeBase64URLSafeString(payload.getBytes("UTF-8")));

      // The check comes after the header and claims are built but before signing, which is the
      // first step that reads the stream.
      if (keystoreResourceStream == null) {
        throw new Exception("Key store file not found. The path provided should be relative to resources directory.");
      }

      SignerService signerService = new SignerService();
      // The signature covers the UTF-8 bytes of "header.claims", which is exactly the text that
      // will come before the second dot.
      String base64SignedPayload = Base64.encodeBase64URLSafeString(signerService.signPayload("SHA256WithRSA",
                      token.toString().getBytes("UTF-8"),
                      keystoreResourceStream, KeyStore.getDefaultType(), oAuthParams.getStorePassword().toCharArray()));

      token.append(".");
      token.append(base64SignedPayload);

      sendAuthorizationRequestAndParseResponse(tokenEndpoint, "urn:ietf:params:oauth:grant-type:jwt-bearer", token.toString());
    } catch (Exception e) {
      // Every failure, including a missing keystore, is wrapped in one ConnectionException.
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }
  }

  @Override
  protected String getUsername(PartnerConnection partnerConnection) {
    return oAuthParams.getPrincipal();
  }

  public void setoAuthParams(OAuthParams oAuthParams) {
    this.oAuthParams = oAuthParams;
  }
}
