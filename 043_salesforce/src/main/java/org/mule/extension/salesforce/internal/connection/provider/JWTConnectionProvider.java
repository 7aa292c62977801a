/*
 * Authenticates to Salesforce with the OAuth 2.0 JWT bearer flow. Before authorization it builds a
 * token of the form header.payload.signature, with claims for the consumer key, principal,
 * audience and a five-minute expiry. It signs the token with the configured keystore and posts it
 * to the token endpoint through the superclass's request and parsing logic. The principal is also
 * what getUsername reports.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.soap.partner.PartnerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

import org.apache.commons.codec.binary.Base64;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.service.connection.oauth.SignerService;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.meta.model.display.PathModel;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Path;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Connection Provider for authentication using JsonWebToken mechanism
 */
@Alias("jwt")
@DisplayName("OAuth JWT")
public class JWTConnectionProvider extends AbstractOAuthConnectionProvider
    implements CachedConnectionProvider<SalesforceConnection> {

  /**
   * An Identifier obtained when registering the connected app generally considered a 'Consumer Key'
   */
  @Parameter
  @Placement(
      order = 1)
  private String consumerKey;

  /**
   * Path of the KeyStore file holding the signing key
   */
  @Parameter
  @Placement(
      order = 2)
  @Example("keyStoreFile.jks")
  @Path(
      type = PathModel.Type.FILE)
  private String keyStore;

  /**
   * KeyStore's password
   */
  @Parameter
  @Placement(order = 3)
  @Password
  private String storePassword;

  /**
   * KeyStore's certificate alias for establishing the key which will sign the JWT
   */
  @Parameter
  @Placement(order = 4)
  @Optional
  private String certificateAlias;

  /**
   * Username to identify the resource owner
   */
  @Parameter
  @Placement(order = 5)
  private String principal;

  /**
   * URL pointing to the server responsible for providing the authentication token
   */
  @Parameter
  @Placement(order = 6)
  @Summary("URL pointing to the server responsible for providing the authentication token")
  @Example("https://host:port/other1/other2")
  @Optional(defaultValue = "https://login.salesforce.com/services/oauth2/token")
  private String tokenEndpoint;

  /**
   * Identifies the authorization server as an intended audience. When not set, the base URL of the token endpoint is used.
   */
  @Parameter
  @Optional
  @Example("https://login.salesforce.com")
  @Placement(order = 7)
  @Summary("Identifies the authorization server as an intended audience")
  private String audienceUrl;

  @Override
  protected void onPreAuthorization() throws ConnectionException {
    // The keystore stream is opened before the token is built, and try-with-resources closes it
    // once signing and the token request finish or fail.
    try (InputStream keyStoreStream = getKeyStoreResourceStream(keyStore)) {
      final String header = "{\"alg\":\"RS256\"}";
      // In a MessageFormat pattern braces mark arguments, so the literal JSON braces are quoted as
      // '{' and '}'. With consumer key "abc" and principal "user", the payload starts {"iss":
      // "abc", "prn": "user", ...
      final String claimTemplate = "'{'\"iss\": \"{0}\", \"prn\": \"{1}\", \"aud\": \"{2}\", \"exp\": \"{3}\"'}'";

      StringBuilder token = new StringBuilder();

      // Each segment is base64url encoded without padding, as the JWT format requires.
      token.append(Base64.encodeBase64URLSafeString(header.getBytes(StandardCharsets.UTF_8)));

      token.append(".");

      // Token expires 300 seconds from now
      final String[] claimArray = {
          consumerKey, principal,
          java.util.Optional.ofNullable(audienceUrl).orElseGet(() -> SalesforceUtils.computeBaseUrl(tokenEndpoint)),
          Long.toString(((System.currentTimeMillis() / 1000) + 300))
      };

      MessageFormat claims;
      claims = new MessageFormat(claimTemplate);
      final String payload = claims.format(claimArray);

      token.append(Base64.encodeBase64URLSafeString(payload.getBytes(StandardCharsets.UTF_8)));

      SignerService signerService = new SignerService();
      // The signature covers the bytes of the "header.payload" text built so far, using
      // SHA256WithRSA to match the RS256 header. The keystore is read as the JVM's default
      // keystore type, and certificateAlias is passed through even when it is null, since it is
      // optional.
      final String base64SignedPayload =
          Base64.encodeBase64URLSafeString(signerService.signPayload("SHA256WithRSA",
                                                                     token.toString().getBytes(StandardCharsets.UTF_8),
                                                                     keyStoreStream,
                                                                     KeyStore.getDefaultType(),
                                                                     storePassword.toCharArray(),
                                                                     certificateAlias));
      token.append(".");
      token.append(base64SignedPayload);

      // The signed token is sent with the JWT bearer grant type URN, and the inherited method both
      // sends the request and parses the reply.
      sendAuthorizationRequestAndParseResponse(getHttpClient(), tokenEndpoint,
                                               "urn:ietf:params:oauth:grant-type:jwt-bearer", token.toString());
    } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
      // I/O, algorithm and key-management failures are all wrapped with one message, and the
      // original exception is kept as the cause.
      throw new SalesforceException("Failed generating JWT token", e);
    }
  }

  @Override
  public String getUsername(PartnerConnection partnerConnection) {
    // The username comes from configuration, not from the given connection.
    return this.principal;
  }
}
