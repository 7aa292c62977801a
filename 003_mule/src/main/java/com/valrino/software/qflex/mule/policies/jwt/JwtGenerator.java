package com.valrino.software.qflex.mule.policies.jwt;

import com.valrino.software.qflex.mule.policies.common.Base64Helper;
import com.valrino.software.qflex.mule.policies.common.KeyLoader;
import com.valrino.software.qflex.mule.policies.common.PolicyException;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * This class contains the static method to create a signed JWT String
 */
public class JwtGenerator {
	
	public static final String JWTSeparator = ".";
	
	/**
	 * This static method generates a JWT String, with the JWS header, the Payload,
	 * the SignatureAlgorithm, the Signature Key (passed as String)
	 * 
	 * @param jwsHeaderString The JWS header
	 * @param payloadString The Payload 
	 * @param signatureAlgorithmString The SignatureAlgorithm, as string
	 * @param signatureKeyString The Signature Key, as string
	 * @return The encoded JWT String
	 */
	public static String build(String jwsHeaderString, String payloadString, String signatureAlgorithmString, String signatureKeyString) {

		// Both the algorithm and the key are required. The algorithm is checked first, and a
		// missing one throws JwtException.
		SignatureAlgorithm signatureAlgorithm = null;
		if (signatureAlgorithmString != null && !signatureAlgorithmString.isEmpty()) {
			if (signatureKeyString != null && !signatureKeyString.isEmpty()) {
				signatureAlgorithm = SignatureAlgorithm.forName(signatureAlgorithmString);
				Key signatureKey = null;
				// HMAC keys are the raw key-string bytes in the platform default charset. ES* keys
				// are read by the EC key factory and every other algorithm's by the RSA PKCS#8
				// loader, both PKCS#8 in PEM or bare Base64.
				if (signatureAlgorithm.isHmac()) {
					signatureKey = new SecretKeySpec(signatureKeyString.getBytes(), signatureAlgorithm.getJcaName());
				} else if (signatureAlgorithm.name().startsWith("ES")) {
					try {
						signatureKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(KeyLoader.decodePEMFormatFromString(signatureKeyString)));
					} catch (GeneralSecurityException e) {
						throw new PolicyException("Invalid Private Key", e);
					}
				} else {
					signatureKey = KeyLoader.generateRSAPrivateKey(KeyLoader.decodePEMFormatFromString(signatureKeyString));
				}
				SignatureProvider provider = SignatureProviderFactory.createSignatureProvider(signatureAlgorithm, signatureKey);

				// The signing input is the header and payload, each Base64url-encoded without
				// padding and joined by "."; for example {"alg":"HS256"} becomes
				// eyJhbGciOiJIUzI1NiJ9. The signature covers exactly these bytes.
				String jwtWithoutSignature = Base64Helper.encodeUrl(jwsHeaderString.getBytes()) + "."
						+ Base64Helper.encodeUrl(payloadString.getBytes());
				byte[] signature = provider.sign(jwtWithoutSignature.getBytes());
				String base64UrlSignature = Base64Helper.encodeUrl(signature);

				return jwtWithoutSignature + "." + base64UrlSignature;
			} else {
				throw new JwtException("A signature key must be specified to validate JWT signature.");
			}
		} else {
			throw new JwtException("A signature algorithm must be specified to validate JWT signature.");
		}
	}
	
}
