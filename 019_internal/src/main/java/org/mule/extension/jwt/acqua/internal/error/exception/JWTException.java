package org.mule.extension.jwt.acqua.internal.error.exception;

/**
 * Raised when a JWT cannot be created or read. Unchecked, as the token builder throws none and the operations catch
 * it all the same.
 */
public class JWTException extends RuntimeException {

    private static final long serialVersionUID = 1L;

	public JWTException(String message) {
		super(message);
	}

	public JWTException(String message, Throwable cause) {
		super(message, cause);
	}
}
