/*
 * Builds JCA keys from raw key material and turns PEM text into the DER bytes those builders take.
 * Callers first pass a PEM or bare Base64 string through decodePEMFormatFromString, then hand the
 * bytes to createRSAPublicKeySpec or generateRSAPrivateKey, as LicenseService and JwtGenerator do.
 * Key and PEM failures surface as PolicyException, while certificate parsing lets
 * CertificateException through.
 */
package com.valrino.software.qflex.mule.policies.common;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class KeyLoader {

	/**
	 * Expects DER X.509 SubjectPublicKeyInfo bytes; the JCA exception is kept as the cause of the
	 * PolicyException.
	 */
	public static Key createRSAPublicKeySpec(byte[] keyBytes) {		
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(keyBytes);
			return keyFactory.generatePublic(pubKeySpec);
		} catch (NoSuchAlgorithmException e) {
			throw new PolicyException("RSA algorithm isn't supported", e);
		} catch (InvalidKeySpecException e) {
			throw new PolicyException("Invalid Public Key", e);
		}
			
	}
	
	/**
	 * Expects DER PKCS#8 bytes, the form that decodePEMFormatFromString returns for a "PRIVATE
	 * KEY" block.
	 */
	public static Key generateRSAPrivateKey(byte[] keyBytes)  {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
			return keyFactory.generatePrivate(keySpec);
		} catch (NoSuchAlgorithmException e) {
			throw new PolicyException("RSA algorithm isn't supported.");
		} catch (InvalidKeySpecException e) {
			throw new PolicyException("Invalid Private Key");
		}
	}
	
	/**
	 * Only the first certificate in the bytes is read, and the cast assumes the X.509 factory
	 * returns an X509Certificate.
	 */
	public static Key getPublicKeyFromX509Certificate(byte[] certificateBytes) throws CertificateException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
    	X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificateBytes));
    	return certificate.getPublicKey();
	}
	
	/**
	 * Header and footer are both optional, so bare Base64 text is decoded as is.
	 */
	public static byte[] decodePEMFormatFromString(String pemString) {
		int indexHeaderStart = pemString.indexOf("-----BEGIN");
		if (indexHeaderStart >= 0) {
			// The search starts at the BEGIN marker, whose own dashes match, so in effect
			// everything up to the next newline is dropped as the header line.
			int indexHeaderEnd = pemString.indexOf("-----", indexHeaderStart);
			if (indexHeaderEnd < 0)
				throw new PolicyException("Wrong PEM format");
			// A header with no newline after it, such as single-line PEM, is rejected.
			int indexNewLine = pemString.indexOf("\n", indexHeaderEnd);
			if (indexNewLine < 0)
				throw new PolicyException("Wrong PEM format");
			pemString = pemString.substring(indexNewLine + 1);
		}
		int indexFooterStart = pemString.indexOf("-----END");
		if (indexFooterStart >= 0) {
			pemString = pemString.substring(0, indexFooterStart);
		}
		// Only CR and LF are removed; spaces or tabs left in the body make the decoder throw.
		pemString = pemString.replace("\r", "").replace("\n", "");
	
		try {
			// The basic decoder rejects characters outside the standard alphabet, including the
			// URL-safe '-' and '_'.
			return Base64.getDecoder().decode(pemString);
		} catch (Exception e) {
			throw new PolicyException("Wrong PEM format");
		}
	}
}
