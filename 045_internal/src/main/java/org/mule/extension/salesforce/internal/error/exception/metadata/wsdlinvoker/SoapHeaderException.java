/*
 * Checked exception whose one constructor only wraps a cause, so its message is the cause's
 * toString, or null when the cause is null.
 */
package org.mule.extension.salesforce.internal.error.exception.metadata.wsdlinvoker;

public class SoapHeaderException extends Exception {

    private static final long serialVersionUID = 7322894771315550250L;

    public SoapHeaderException(final Throwable cause) {
        super(cause);
    }
}
