/*
 * Base of the JWS signers: it holds one algorithm and one key, and subclasses use them to sign
 * data or check a signature.
 */
package com.valrino.software.qflex.mule.policies.jwt;

import java.security.Key;

public abstract class SignatureProvider {

	protected final SignatureAlgorithm algorithm;
	protected final Key key;

	protected SignatureProvider(SignatureAlgorithm algorithm, Key key) {
		this.algorithm = algorithm;
		this.key = key;
	}

	public abstract byte[] sign(byte[] data);

	public abstract boolean isValid(byte[] data, byte[] signature);
}
