/*
 * Unchecked exception for policy failures, with a message and optionally the exception that caused
 * it.
 */
package com.valrino.software.qflex.mule.policies.common;

public class PolicyException extends RuntimeException {

	public PolicyException(String message) {
		super(message);
	}

	public PolicyException(String message, Throwable cause) {
		super(message, cause);
	}
}
