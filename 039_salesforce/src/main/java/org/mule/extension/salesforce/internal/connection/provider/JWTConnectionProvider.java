/*
 * Obtains an OAuth access token with the JWT bearer grant before the connection is authorized.
 * onPreAuthorization builds a JSON header and claim set, base64url-encodes each one and signs
 * "header.payload" with an RSA key read from a keystore. It then appends the signature and hands
 * the token to the inherited sendAuthorizationRequestAndParseResponse together with the token
 * endpoint. Any failure, including a missing keystore, is rethrown as a ConnectionException.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.soap.partner.PartnerConnection;

import java.io.InputStream;
import java.security.KeyStore;
import java.text.MessageFormat;

import org.apache.commons.codec.binary.Base64;
import org.mule.extension.salesforce.api.param.OAuthParams;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.oauth.SignerService;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.PoolingConnectionProvider;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

@Alias("oauth-jwt")
@DisplayName("OAuth JWT")
public class JWTConnectionProvider extends AbstractOAuthConnectionProvider implements PoolingConnectionProvider<SOAPConnection> {

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuthParams oAuthParams;

  @Override
  public void onPreAuthorization() throws ConnectionException {
    try {
      // try-with-resources closes the keystore stream on every exit path. A null stream is allowed
      // here and is rejected only just before signing.
      try (InputStream keyStoreStream = getKeyStoreResourceStream(oAuthParams.getKeyStore())) {
        String tokenEndpoint = oAuthParams.getTokenEndpoint();

        String header = "{\"alg\":\"RS256\"}";
        // In MessageFormat, '{' and '}' in single quotes are literal braces and {0} to {3} are
        // placeholders. The result is a JSON object with iss, prn, aud and exp as strings.
        String claimTemplate =
            "'{'\"iss\": \"{0}\", \"prn\": \"{1}\", \"aud\": \"{2}\", \"exp\": \"{3}\"'}'";

        StringBuilder token = new StringBuilder();

        // Encode the JWT Header and add it to our string to sign
        token.append(Base64.encodeBase64URLSafeString(header.getBytes("UTF-8")));

        // Separate with a period
        token.append(".");

        // Create the JWT Payload
        String[] claimArray = new String[4];
        claimArray[0] = oAuthParams.getConsumerKey();
        claimArray[1] = oAuthParams.getPrincipal();
        // The audience is derived from the configured token endpoint by
        // SalesforceUtils.computeBaseUrl.
        claimArray[2] = SalesforceUtils.computeBaseUrl(tokenEndpoint);
        // Expiry is in epoch seconds, 300 seconds (five minutes) ahead. For example, 1,000,000 ms
        // becomes 1,000 s, and exp becomes "1300".
        claimArray[3] = Long.toString(((System.currentTimeMillis() / 1000) + 300));

        MessageFormat claims;
        claims = new MessageFormat(claimTemplate);
        String payload = claims.format(claimArray);

        // Encoding claims
        token.append(Base64.encodeBase64URLSafeString(payload.getBytes("UTF-8")));

        // This check comes after the header and payload are encoded but before any key material is
        // read. Its generic Exception is then wrapped by the outer catch.
        if (keyStoreStream == null) {
          throw new Exception("Key store file not found. The path provided should be relative to resources directory.");
        }
        // Sign the JWT Header + "." + JWT Payload
        byte[] signature;
        SignerService signerService = new SignerService();

        // The keystore is opened with the JVM default keystore type. A null store password throws
        // NullPointerException, which the outer catch wraps.
        signature = signerService.signPayload("SHA256WithRSA", token.toString().getBytes("UTF-8"),
                                              keyStoreStream, KeyStore.getDefaultType(), oAuthParams.getStorePassword().toCharArray());
        String signedPayload = Base64.encodeBase64URLSafeString(signature);

        // The token now has the three dot-separated parts header.payload.signature that the bearer
        // grant expects.
        token.append(".");
        token.append(signedPayload);

        // Send the JWT bearer request and parse the response
        sendAuthorizationRequestAndParseResponse(
                                                 tokenEndpoint,
                                                 "urn:ietf:params:oauth:grant-type:jwt-bearer",
                                                 token.toString());
      }

    } catch (Exception e) {
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }
  }

  @Override
  protected String getUsername(PartnerConnection partnerConnection) {
    // The user reported for the connection is the configured principal, the same value sent as the
    // prn claim.
    return oAuthParams.getPrincipal();
  }

  public void setoAuthParams(OAuthParams oAuthParams) {
    this.oAuthParams = oAuthParams;
  }

}
