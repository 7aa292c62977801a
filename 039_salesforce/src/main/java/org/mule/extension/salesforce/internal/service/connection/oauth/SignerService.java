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
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic service class for signing payloads and SAML objects with key stores and key stores' signing algorithms.
 */
public class SignerService {

    /**
     * Used only to warn when a key store holds more than one alias.
     */
    private static final Logger logger = LoggerFactory.getLogger(SignerService.class);

    /**
     * Sign a payload with a stream containing a key store, the type of the key store and the password for the it.
     * The process goes as follows:
     *  1. Open the key store using the stream, the key store type, and store pass and extract the certificate using the alias (name).
     *  2. From the key store extract the certificates signing algorithm and verify it against the allowedAlg. That's because is not
     *  feasible to sign the payload if the signing algorithms does not match for example a RSA with a DSA.
     *  3. Initialize a native signature with its own provider and perform the signing.
     *
     * This method is safe to call for concurrent usage since is stateless.
     * @param allowedAlg The allowed algorithm.
     * @param payload The payload to be signed.
     * @param keyStoreStream The key store stream.
     * @param keyStoreType The type of the key store.
     * @param storePass The password for the key store.
     * @return A signed payload with the same signing algorithm as the one the allowed one.
     * @throws SalesforceException if the signing process fails.
     */
    public byte[] signPayload(String allowedAlg,
                              byte[] payload,
                              InputStream keyStoreStream,
                              String keyStoreType,
                              char[] storePass) throws SalesforceException {

        // Every failure is rethrown, so a returned value is always the output of signature.sign().
        byte[] result = null;
        try {
            KeyStore keystore = loadKeyStore(keyStoreStream, keyStoreType, storePass);

            // Only the first alias is used. With several entries, which one that is depends on the
            // key store's enumeration order.
            String aliasName = extractAlias(keystore);
            // The key password is assumed to equal the store password. A missing or non-private
            // key fails either at this cast or at initSign, and is wrapped below.
            PrivateKey privateKey = (PrivateKey) keystore.getKey(aliasName, storePass);

            // Extract the certificate associated with the private key
            String signAlgorithm = null;
            Certificate cert = keystore.getCertificate(aliasName);
            if (cert instanceof X509Certificate) {
                // The algorithm comes from the certificate, not from allowedAlg. allowedAlg only
                // gates it.
                signAlgorithm = ((X509Certificate) cert).getSigAlgName();

                // Case-insensitive, so "sha256withrsa" matches "SHA256withRSA".
                if(!allowedAlg.equalsIgnoreCase(signAlgorithm)) {
                    // Thrown only so the catch below turns it into a SalesforceException.
                    throw new IOException(
                            String.format("Algorithm used by keystore: \"%s\", not allowed. Expected algorithm: \"%s\"",
                                          signAlgorithm, allowedAlg));
                }

            } else {
                throw new IOException("Unknown certificate type: " + cert.getClass().getName());
            }

            // Needs an installed provider that supports the certificate's algorithm name, or
            // NoSuchAlgorithmException is wrapped below.
            Signature signature = Signature.getInstance(signAlgorithm);
            signature.initSign(privateKey);
            signature.update(payload);

            result = signature.sign();
        } catch (Exception e) {
            // Every failure, including an algorithm mismatch, reaches callers as this one
            // exception type, with the cause kept.
            throw new SalesforceException("Failed signing payload", e);
        }
        return result;
    }

    /**
     * The stream is read but not closed here; the caller keeps ownership of it. A null stream
     * yields an empty store, which extractAlias then rejects.
     */
    private KeyStore loadKeyStore(InputStream keyStoreStream, String keyStoreType, char[] storePass) throws SalesforceException {
        KeyStore keystore = null;
        // Load the KeyStore
        try {
            keystore = KeyStore.getInstance(keyStoreType);
        } catch (KeyStoreException e) {
            throw new SalesforceException(e);
        }
        try {
            keystore.load(keyStoreStream, storePass);
        } catch (Exception e) {
            throw new SalesforceException(e);
        }
        return keystore;
    }

    /**
     * Returns the first alias. It warns when others exist and throws when the store has no entries
     * at all.
     */
    private String extractAlias(KeyStore keyStore) throws SalesforceException {
        // Pick the first alias in the key store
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
     * Sign the SAML object.
     * @param samlObject The SAML object that needs to be signed.
     * @param keyStoreStream The key store stream.
     * @param keyStoreType The key store type.
     * @param storePass The key store password.
     * @throws SalesforceException if the signing process fails.
     */
    public void signSAMLObject(SignableSAMLObject samlObject, InputStream keyStoreStream, String keyStoreType, char[] storePass) throws SalesforceException {
        try {
            KeyStore keystore = loadKeyStore(keyStoreStream, keyStoreType, storePass);
            String aliasName = extractAlias(keystore);
            // The same key and alias rules apply as in signPayload, but no algorithm check is made
            // here.
            PrivateKey privateKey = (PrivateKey) keystore.getKey(aliasName, storePass);

            // Extract the certificate associated with the private key
            X509Certificate x509Certificate = null;
            Certificate cert = keystore.getCertificate(aliasName);
            if (cert instanceof X509Certificate) {
                x509Certificate = (X509Certificate) cert;
            } else {
                throw new IOException("Unknown certificate type: " + cert.getClass().getName());
            }

            // Build X509 credential
            BasicX509Credential credential = new BasicX509Credential();
            credential.setEntityCertificate(x509Certificate);
            credential.setPrivateKey(privateKey);

            // Create the signature
            org.opensaml.xml.signature.Signature signature = (org.opensaml.xml.signature.Signature) Configuration
                    .getBuilderFactory().getBuilder(org.opensaml.xml.signature.Signature.DEFAULT_ELEMENT_NAME)
                    .buildObject(org.opensaml.xml.signature.Signature.DEFAULT_ELEMENT_NAME);

            // Attach the signing credential to the signature
            signature.setSigningCredential(credential);

            // Specify the canonicalization transformation and signing algorithm
            SecurityHelper.prepareSignatureParams(signature, credential, null, null);

            // Add the signature to the SAML object
            samlObject.setSignature(signature);

            // Marshall the SAML object, which is needed in order to generate the signature
            Configuration.getMarshallerFactory().getMarshaller(samlObject).marshall(samlObject);

            // Sign the SAML object
            Signer.signObject(signature);
        } catch (Exception e) {
            // All SAML signing failures reach callers as this one exception type.
            throw new SalesforceException("Failed signing SAML object", e);
        }
    }
}
