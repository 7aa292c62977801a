/*
 * Chooses the SignatureProvider subclass for a signature algorithm: HMAC to MacSignatureProvider,
 * RS and PS to RsaSignatureProvider, ES to EllipticCurveSignatureProvider. The key is passed
 * through unchecked.
 */
package com.valrino.software.qflex.mule.policies.jwt;

import java.security.Key;

public class SignatureProviderFactory {
	public static SignatureProvider createSignatureProvider(SignatureAlgorithm algorithm, Key key){
		switch (algorithm) {
        case HS256:
        case HS384:
        case HS512:
            return new MacSignatureProvider(algorithm, key);

        case RS256:
        case RS384:
        case RS512:
        case PS256:
        case PS384:
        case PS512:
            return new RsaSignatureProvider(algorithm, key);
            
        case ES256:
        case ES384:
        case ES512:
        	return new EllipticCurveSignatureProvider(algorithm, key);

        // Any other constant throws JwtException; a null algorithm throws NullPointerException at
        // the switch.
        default:
            throw new JwtException("The '" + algorithm.name() + "' algorithm cannot be used for signing.");
    }
	}
}
