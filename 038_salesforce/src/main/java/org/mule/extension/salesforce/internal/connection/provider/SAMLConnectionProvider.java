/*
 * Obtains a Salesforce session through the OAuth SAML bearer flow, using the configured OAuth
 * parameters. Before authorization, it builds a SAML assertion from those parameters and signs it
 * with the key read from the configured keystore. It then marshals the assertion to a DOM element,
 * serializes it, and sends it to the token endpoint through the inherited
 * sendAuthorizationRequestAndParseResponse. The username reported for a connection is the
 * configured principal, not a value read back from Salesforce.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.soap.partner.PartnerConnection;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.commons.codec.binary.Base64;
import org.mule.extension.salesforce.api.param.OAuthParams;
import org.mule.extension.salesforce.internal.connection.SAMLUtil;
import org.mule.extension.salesforce.internal.service.connection.oauth.SignerService;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallerFactory;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.saml.saml2.core.Assertion;
import org.w3c.dom.Element;

@Alias("oauth-saml")
@DisplayName("OAuth SAML (Deprecated)")
public class SAMLConnectionProvider extends AbstractPoolingOauthConnectionProvider {

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuthParams oAuthParams;

  @Override
  public void onPreAuthorization() throws ConnectionException {
    try {
      // Try-with-resources closes the keystore stream once the request finishes, including when
      // signing or the request throws.
      try (InputStream keyStoreStream = getKeyStoreResourceStream(oAuthParams.getKeyStore())) {
        // The token endpoint is both the target of the authorization request and the value named
        // audience here.
        String audience = oAuthParams.getTokenEndpoint();
        Assertion oassertion = SAMLUtil.getAssertion(oAuthParams);
        SignerService signer = new SignerService();
        // The keystore is opened with the JVM default keystore type, so a store in another format
        // fails here and surfaces as a ConnectionException. A missing store password also fails
        // here, with a NullPointerException that becomes a ConnectionException.
        signer.signSAMLObject(oassertion, keyStoreStream, KeyStore.getDefaultType(),
                              oAuthParams.getStorePassword()
                                  .toCharArray());
        MarshallerFactory marshallerFactory = XMLObjectProviderRegistrySupport.getMarshallerFactory();
        Marshaller marshaller = marshallerFactory.getMarshaller(oassertion);
        Element authDom;

        authDom = marshaller.marshall(oassertion);

        // The assertion travels as serialized XML, encoded to UTF-8 bytes and then to URL-safe
        // Base64 without padding, under the SAML2 bearer grant type.
        sendAuthorizationRequestAndParseResponse(audience, "urn:ietf:params:oauth:grant-type:saml2-bearer",
                                                 Base64.encodeBase64URLSafeString(SerializeSupport
                                                     .nodeToString(authDom)
                                                     .getBytes("UTF-8")));
      }
    } catch (MarshallingException | UnsupportedEncodingException e) {
      // Marshalling and encoding failures are reported as a token-generation error rather than a
      // connection error. Because this throw happens inside a catch clause, the general catch
      // below does not rewrap it.
      throw new SalesforceException("Failed generating SAML token", e);
    } catch (Exception e) {
      // All other failures, such as keystore loading, signing or the HTTP exchange, become a
      // ConnectionException.
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }

  }

  @Override
  protected String getUsername(PartnerConnection partnerConnection) {
    // The partnerConnection argument is ignored, and the configured principal is returned as-is.
    return oAuthParams.getPrincipal();
  }

  public void setoAuthParams(OAuthParams oAuthParams) {
    this.oAuthParams = oAuthParams;
  }
}
