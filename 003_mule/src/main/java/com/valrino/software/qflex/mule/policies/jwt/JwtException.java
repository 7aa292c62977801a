/*
 * Unchecked exception thrown for signing and verification failures and for unknown alg names.
 */
package com.valrino.software.qflex.mule.policies.jwt;

public class JwtException extends RuntimeException {

	public JwtException(String message) {
		super(message);
	}

	public JwtException(String message, Throwable cause) {
		super(message, cause);
	}
}
