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

import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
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

/**
 * Loads a key store and signs either raw bytes or a SAML object with the key under one alias.
 * Every failure reaches callers as a SalesforceException.
 */
public class SignerService {

  private static final Logger logger = LoggerFactory.getLogger((SignerService.class));

  /**
   * Signs a payload with an algorithm specified in parameters and private key from specified key store.
   * 
   * @param allowedAlg algorithm to use for signing. Needs to match algorithm used by key store
   * @param payload    message to be signed
   * @param storeInput key store to load key from
   * @param storeType  type of key store (pkcs11, pkcs12, jks)
   * @param storePass  password for key store
   * @param certName   name of certificate to use. Optional if key store contains single certificate
   * @return signed payload
   * @throws SalesforceException if the key store cannot be used or signing fails
   */
  public byte[] signPayload(String allowedAlg, byte[] payload, InputStream storeInput,
                            String storeType, char[] storePass, String certName) {
    // This is set before the normal return; every other path throws.
    byte[] result = null;
    try {
      KeyStore keystore = loadKeyStore(storeInput, storeType, storePass);
      // The alias is an exact match for certName, or the first alias when certName is null.
      String alias = extractAlias(keystore, certName);
      // Get private key
      PrivateKey pk = (PrivateKey) keystore.getKey(alias, storePass);

      // Now we discover the signature algorithm from the keystore
      String sigAlgName = null;
      // The algorithm comes from the certificate itself, e.g. "SHA256withRSA". allowedAlg only
      // decides whether signing is allowed; it never selects the algorithm.
      Certificate cert = keystore.getCertificate(alias);
      if (cert instanceof X509Certificate) {
        sigAlgName = (((X509Certificate) cert).getSigAlgName());
      } else {
        // This IOException is caught below and wrapped, so callers only ever see
        // SalesforceException.
        throw new IOException("Unknown certificate type: " + cert.getClass().getName());
      }

      // The comparison ignores case, so an allowedAlg of "sha256withrsa" accepts a certificate
      // reporting "SHA256withRSA". Any other name makes the method refuse rather than sign with a
      // different algorithm.
      if (allowedAlg.equalsIgnoreCase(sigAlgName)) {
        Signature sig = Signature.getInstance(sigAlgName);
        sig.initSign(pk);
        sig.update(payload);
        result = sig.sign();
      } else {
        throw new IOException(
                              String.format("Algorithm used by keystore: \"%s\", not allowed. Expected algorithm: \"%s\"",
                                            sigAlgName,
                                            allowedAlg));
      }

    } catch (Exception e) {
      // This catches everything, including SalesforceException thrown by loadKeyStore and
      // extractAlias, so those are wrapped again under this message.
      throw new SalesforceException("Failed signing payload", e);
    }
    return result;
  }

  private KeyStore loadKeyStore(InputStream storeInput, String storeType, char[] storePass) {
    // Create the key store of the given type and unlock it
    KeyStore keystore;
    try {
      keystore = KeyStore.getInstance(storeType);
    } catch (KeyStoreException e) {
      throw new SalesforceException(e);
    }
    try {
      // storePass unlocks the store here, and both callers reuse it as the password for the
      // private key.
      keystore.load(storeInput, storePass);
    } catch (Exception e) {
      throw new SalesforceException(e);
    }
    return keystore;
  }

  private String extractAlias(KeyStore keyStore, String certName) {
    // Retrieve all the aliases, only one should be associated with the certificate and key
    // however do not fail
    Enumeration<String> e;
    String alias;
    try {
      e = keyStore.aliases();
    } catch (KeyStoreException kse) {
      throw new SalesforceException(kse);
    }
    // An empty store fails here, which lets getCertificateAlias call nextElement without checking
    // first.
    if (e.hasMoreElements()) {
      alias = getCertificateAlias(e, certName);
    } else {
      throw new SalesforceException("Keystore contains no certificate");
    }
    return alias;
  }

  private String getCertificateAlias(Enumeration<String> e, String certName) {
    String alias;
    alias = null;
    // The match uses String.equals, so it is exact and case-sensitive, and the scan stops at the
    // first hit.
    if (certName != null) {
      // Retrieve all defined alias
      String current = null;
      while (e.hasMoreElements()) {
        current = e.nextElement();
        if (current.equals(certName)) {
          alias = current;
          break;
        }
      }
      if (alias == null) {
        throw new SalesforceException(String.format("Keystore doesn't contain a certificate with alias %s",
                                                    certName));
      }
    } else {
      // Without certName, the first alias in enumeration order is used. That order depends on the
      // KeyStore implementation, so when there are several aliases only a warning records which
      // one was chosen.
      alias = e.nextElement();
      if (e.hasMoreElements()) {
        logger.warn("There are more than one alias, picked first one with name: {}", alias);
      }
    }
    return alias;
  }

  /**
   * Signs a SAML object with the private key from specified key store, using the certificate's signature algorithm.
   * 
   * @param payload    SAML object to be signed
   * @param storeInput key store to load key from
   * @param storeType  type of key store (pkcs11, pkcs12, jks)
   * @param storePass  password for key store
   * @param certName   name of certificate to use. Optional if key store contains single certificate
   * @throws SalesforceException if the key store cannot be used or signing fails
   */
  public void signSAMLObject(SignableSAMLObject payload, InputStream storeInput,
                             String storeType, char[] storePass, String certName) {
    try {
      KeyStore keystore = loadKeyStore(storeInput, storeType, storePass);
      String alias = extractAlias(keystore, certName);
      PrivateKey pk = (PrivateKey) keystore.getKey(alias, storePass);
      X509Certificate x509Cert = null;
      Certificate cert = keystore.getCertificate(alias);
      if (cert instanceof X509Certificate) {
        x509Cert = ((X509Certificate) cert);
      } else {
        throw new IOException("Unknown certificate type: " + cert.getClass().getName());
      }
      // The same credential goes on the Signature element and into the parameters that
      // prepareSignatureParams applies.
      BasicX509Credential credential = new BasicX509Credential(x509Cert, pk);
      org.opensaml.xmlsec.signature.Signature signature =
          (org.opensaml.xmlsec.signature.Signature) XMLObjectProviderRegistrySupport.getBuilderFactory()
              .getBuilder(org.opensaml.xmlsec.signature.Signature.DEFAULT_ELEMENT_NAME)
              .buildObject(org.opensaml.xmlsec.signature.Signature.DEFAULT_ELEMENT_NAME);
      signature.setSigningCredential(credential);
      SignatureSigningConfiguration configuration =
          SecurityConfigurationSupport.getGlobalSignatureSigningConfiguration();
      SignatureSigningParameters signatureSigningParameters = new SignatureSigningParameters();
      signatureSigningParameters.setSigningCredential(credential);
      // The URI is derived from the certificate's algorithm name. If no globally configured
      // algorithm maps to that name, null is passed.
      signatureSigningParameters.setSignatureAlgorithm(getAlgorithmURI(((X509Certificate) cert).getSigAlgName()));
      // The HMAC output length and canonicalization come from the global OpenSAML signing
      // configuration, so they follow whatever was initialised for the whole process.
      signatureSigningParameters.setSignatureHMACOutputLength(configuration.getSignatureHMACOutputLength());
      signatureSigningParameters.setSignatureCanonicalizationAlgorithm(configuration.getSignatureCanonicalizationAlgorithm());
      SignatureSupport.prepareSignatureParams(signature, signatureSigningParameters);
      // Order matters here. The signature is attached first, the payload is then marshalled so its
      // DOM exists, and only after that can signObject compute the signature over that DOM.
      payload.setSignature(signature);
      XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(payload).marshall(payload);
      Signer.signObject(signature);

    } catch (Exception e) {
      throw new SalesforceException("Failed signing SAML object", e);
    }

  }

  /**
   * Maps a JCA name such as "SHA256withRSA" to a configured algorithm URI by comparing each URI's
   * JCA id, ignoring case. Returns null when none matches.
   */
  private String getAlgorithmURI(String algorithm) {
    SignatureSigningConfiguration configuration = SecurityConfigurationSupport.getGlobalSignatureSigningConfiguration();
    for (String alg : configuration.getSignatureAlgorithms()) {
      if (algorithm.equalsIgnoreCase(AlgorithmSupport.getAlgorithmID(alg))) {
        return alg;
      }
    }
    return null;
  }
}
