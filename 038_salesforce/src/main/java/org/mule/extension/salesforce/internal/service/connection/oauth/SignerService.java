/*
 * Signs data with the private key held in a keystore, either as a raw signature over a byte array
 * or as an XML signature placed inside an OpenSAML object. Both public methods prepare the same
 * way: loadKeyStore reads the stream with the store password, extractAlias picks the first alias,
 * and the key under that alias is read with that same password. The certificate under that alias
 * must be X.509, and its signature algorithm name decides how signing is done. Any exception in
 * either public method is rethrown as a SalesforceException wrapping the cause.
 */
package org.mule.extension.salesforce.internal.service.connection.oauth;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.SecurityConfigurationSupport;
import org.opensaml.xmlsec.SignatureSigningConfiguration;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.algorithm.AlgorithmSupport;
import org.opensaml.xmlsec.signature.support.SignatureSupport;
import org.opensaml.xmlsec.signature.support.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerService {

  private static final Logger logger = LoggerFactory.getLogger(SignerService.class);

  /**
   * Returns the raw signature bytes over payload. allowedAlg is compared to the certificate's
   * signature algorithm name without regard to case, so "SHA256withRSA" accepts a certificate
   * named "sha256WithRSA" but rejects one named "SHA1withRSA".
   */
  public byte[] signPayload(String allowedAlg, byte[] payload, InputStream keyStoreStream, String keyStoreType, char[] storePass)
      throws SalesforceException {
    byte[] result = null; // the signed message
    try {
      KeyStore ks = loadKeyStore(keyStoreStream, keyStoreType, storePass);
      String aliasName = extractAlias(ks);

      // The key is read with the store password because there is no separate key password
      // parameter.
      PrivateKey privateKey = (PrivateKey) ks.getKey(aliasName, storePass);

      // get the algorithm
      String signAlgorithm = null;
      Certificate cert = ks.getCertificate(aliasName);
      if (cert instanceof X509Certificate) {
        signAlgorithm = ((X509Certificate) cert).getSigAlgName();
        if (!allowedAlg.equalsIgnoreCase(signAlgorithm)) {
          throw new IOException(String.format("Algorithm used by keystore: \"%s\", not allowed" + ". Expected algorithm: \"%s\"",
                                              signAlgorithm, allowedAlg));
        }
      } else {
        // An alias with no certificate also ends in the catch below, since cert is then null.
        throw new IOException("Unknown certificate type: " + cert.getClass().getName());
      }

      // create a signature object for signing
      Signature signature = Signature.getInstance(signAlgorithm);

      // sign using the private key
      signature.initSign(privateKey);
      signature.update(payload);
      result = signature.sign();
      return result;
    } catch (Exception e) {
      // This also rewraps the SalesforceException thrown by the helpers, so callers see this
      // message with the helper's exception as its cause.
      throw new SalesforceException("Failed signing payload", e);
    }
  }

  /**
   * Creates a store of the given type and then reads the stream into it. A wrong password or a
   * stream of another format fails at load, not at creation.
   */
  private KeyStore loadKeyStore(InputStream keyStoreStream, String keyStoreType, char[] storePass)
      throws SalesforceException {
    KeyStore keystore;
    try {
      // A type name that no provider supplies fails here, before the stream is read.
      keystore = KeyStore.getInstance(keyStoreType);
    } catch (KeyStoreException e) {
      throw new SalesforceException(e);
    }

    try {

      keystore.load(keyStoreStream, storePass);
      return keystore;
    } catch (Exception e) {
      throw new SalesforceException(e);
    }
  }

  /**
   * Returns the first alias the store enumerates, in the order the keystore implementation gives.
   * With several entries, only a warning records which one was chosen. An empty store is an error.
   */
  private String extractAlias(KeyStore keyStore) throws SalesforceException {
    Enumeration<String> aliases;
    try {
      aliases = keyStore.aliases();
    } catch (KeyStoreException e) {
      throw new SalesforceException(e);
    }
    String aliasName = null;
    if (aliases.hasMoreElements()) {
      aliasName = aliases.nextElement();
      if (aliases.hasMoreElements()) {
        logger.warn("There are more than one alias, picked first one with name: {}", aliasName);
      }
    } else {
      throw new SalesforceException("Keystore contains no certificate");
    }
    return aliasName;
  }

  /**
   * Signs samlObject in place. The credential pairs the certificate with the private key, and the
   * algorithm URI comes from the certificate's signature algorithm name. HMAC output length and
   * canonicalization come from the global OpenSAML signing configuration.
   */
  public void signSAMLObject(SignableSAMLObject samlObject, InputStream keyStoreStream, String keyStoreType, char[] storePass)
      throws SalesforceException {

    try {
      KeyStore ks = loadKeyStore(keyStoreStream, keyStoreType, storePass);
      String aliasName = extractAlias(ks);
      PrivateKey privateKey = (PrivateKey) ks.getKey(aliasName, storePass);

      // get the certificate
      X509Certificate x509Certificate = null;
      Certificate cert = ks.getCertificate(aliasName);
      if (cert instanceof X509Certificate) {
        x509Certificate = (X509Certificate) cert;
      } else {
        throw new IOException("Unknown certificate type: " + cert.getClass().getName());
      }
      BasicX509Credential credential = new BasicX509Credential(x509Certificate, privateKey);

      // The object comes from the registered builder factory, so the OpenSAML object providers
      // must be loaded before this runs.
      org.opensaml.xmlsec.signature.Signature signature =
          (org.opensaml.xmlsec.signature.Signature) XMLObjectProviderRegistrySupport.getBuilderFactory()
              .getBuilder(org.opensaml.xmlsec.signature.Signature.DEFAULT_ELEMENT_NAME)
              .buildObject(org.opensaml.xmlsec.signature.Signature.DEFAULT_ELEMENT_NAME);
      signature.setSigningCredential(credential);
      SignatureSigningConfiguration configuration = SecurityConfigurationSupport.getGlobalSignatureSigningConfiguration();
      SignatureSigningParameters signatureSigningParameters = new SignatureSigningParameters();
      signatureSigningParameters.setSigningCredential(credential);
      // If no configured URI matches the name, the value passed here is null; see getAlgorithmURI.
      signatureSigningParameters.setSignatureAlgorithm(getAlgorithmURI(x509Certificate.getSigAlgName()));
      signatureSigningParameters.setSignatureHMACOutputLength(configuration.getSignatureHMACOutputLength());
      signatureSigningParameters.setSignatureCanonicalizationAlgorithm(configuration.getSignatureCanonicalizationAlgorithm());
      SignatureSupport.prepareSignatureParams(signature, signatureSigningParameters);

      samlObject.setSignature(signature);
      // Marshalling builds the DOM that Signer.signObject then signs. That is why the signature is
      // attached and marshalled before signing.
      XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(samlObject).marshall(samlObject);
      Signer.signObject(signature);
    } catch (Exception e) {
      throw new SalesforceException("Failed signing SAML object", e);
    }
  }

  /**
   * Gets the algorithm URI from the algorithm code. Verifies that the algorithm code is listed as one of the algorithmURIs listed
   * in the {@link SignatureSigningConfiguration}.
   * 
   * @param algorithm the algorithm code eg SHA256withRSA
   * @return the matching algorithm URI, or null if none matches
   */
  private String getAlgorithmURI(String algorithm) {
    // Each configured entry is a URI. AlgorithmSupport maps it back to its JCA ID, and the first
    // entry whose ID equals the given name, ignoring case, is returned.
    SignatureSigningConfiguration configuration = SecurityConfigurationSupport.getGlobalSignatureSigningConfiguration();
    for (String alg : configuration.getSignatureAlgorithms()) {
      if (algorithm.equalsIgnoreCase(AlgorithmSupport.getAlgorithmID(alg))) {
        return alg;
      }
    }
    return null;
  }

}
