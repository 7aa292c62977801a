/*
 * Checked exception that wraps a cause, either with its own message or, with the single-argument
 * constructor, with the cause's toString as its message.
 */
package org.mule.extension.salesforce.internal.error.exception.metadata.wsdlinvoker;

public class WsdlDatasenseException extends Exception {

    private static final long serialVersionUID = -7957692743137541842L;

    public WsdlDatasenseException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public WsdlDatasenseException(final Throwable cause) {
        super(cause);
    }
}
