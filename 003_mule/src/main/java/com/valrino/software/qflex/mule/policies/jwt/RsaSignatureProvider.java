/*
 * Signs and checks JWS data with RSA, using PKCS#1 v1.5 for RS* and RSASSA-PSS for PS*. Each sign
 * or verify call gets its own Signature configured by newSignature, and key-type or JCA errors
 * become JwtException.
 */
package com.valrino.software.qflex.mule.policies.jwt;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

public class RsaSignatureProvider extends SignatureProvider {

	public RsaSignatureProvider(SignatureAlgorithm algorithm, Key key) {
		super(algorithm, key);
	}

	/**
	 * PS* use RSASSA-PSS with MGF1 over the same SHA-2 digest and a salt of the digest length.
	 */
	private Signature newSignature() throws GeneralSecurityException {
		Signature signature = Signature.getInstance(algorithm.getJcaName());
		if (algorithm.name().startsWith("PS")) {
			// The digest size comes from the digits of the enum name, so PS384 gives 384 and the
			// digest SHA-384.
			int bits = Integer.parseInt(algorithm.name().substring(2));
			String digest = "SHA-" + bits;
			// The salt length is bits / 8, so PS384 uses a 48-byte salt; trailer field 1 is the
			// standard PSS trailer.
			signature.setParameter(new PSSParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest), bits / 8, 1));
		}
		return signature;
	}

	@Override
	public byte[] sign(byte[] data) {
		try {
			// Parameters are set by newSignature before initSign, so PS* keys sign with the PSS
			// settings above.
			Signature signature = newSignature();
			signature.initSign((PrivateKey) key);
			signature.update(data);
			return signature.sign();
		} catch (GeneralSecurityException | ClassCastException e) {
			throw new JwtException("Unable to sign with " + algorithm.name() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public boolean isValid(byte[] data, byte[] signature) {
		try {
			Signature verifier = newSignature();
			verifier.initVerify((PublicKey) key);
			verifier.update(data);
			return verifier.verify(signature);
		} catch (GeneralSecurityException | ClassCastException e) {
			throw new JwtException("Unable to verify with " + algorithm.name() + ": " + e.getMessage(), e);
		}
	}
}
