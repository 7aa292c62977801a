/*
 * Signs and checks JWS data with ECDSA. Each call builds a fresh JCA Signature from the
 * algorithm's JCA name, so no signing state is shared between calls, and any JCA or key-type error
 * is rethrown as JwtException.
 */
package com.valrino.software.qflex.mule.policies.jwt;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

public class EllipticCurveSignatureProvider extends SignatureProvider {

	public EllipticCurveSignatureProvider(SignatureAlgorithm algorithm, Key key) {
		super(algorithm, key);
	}

	@Override
	public byte[] sign(byte[] data) {
		try {
			Signature signature = Signature.getInstance(algorithm.getJcaName());
			// The key must be a PrivateKey to sign; a PublicKey here fails the cast and is
			// reported as JwtException.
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
			Signature verifier = Signature.getInstance(algorithm.getJcaName());
			verifier.initVerify((PublicKey) key);
			verifier.update(data);
			// A mismatched signature returns false, while one the provider cannot decode throws
			// and becomes JwtException.
			return verifier.verify(signature);
		} catch (GeneralSecurityException | ClassCastException e) {
			throw new JwtException("Unable to verify with " + algorithm.name() + ": " + e.getMessage(), e);
		}
	}
}
