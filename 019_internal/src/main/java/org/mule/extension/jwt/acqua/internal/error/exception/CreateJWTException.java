/*
 * A JWTException subtype whose two constructors only forward a message, and optionally a cause, to
 * the parent class.
 */
package org.mule.extension.jwt.acqua.internal.error.exception;

public class CreateJWTException extends JWTException {

    private static final long serialVersionUID = 1997753363232807010L;

	public CreateJWTException(String message) {
		super(message);
	}
	
	public CreateJWTException(String message, Throwable cause) {
		super(message, cause);
	}
}
