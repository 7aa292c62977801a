/*
 * Another JWTException subtype; both constructors hand the message and optional cause unchanged to
 * the parent class.
 */
package org.mule.extension.jwt.acqua.internal.error.exception;

public class ParseJWTException extends JWTException {

    private static final long serialVersionUID = 1997753363232807010L;

	public ParseJWTException(String message) {
		super(message);
	}
	
	public ParseJWTException(String message, Throwable cause) {
		super(message, cause);
	}
}
