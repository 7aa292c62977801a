/*
 * Holds the two values of the OAuth immediate option, as an enum.
 */
package org.mule.extension.salesforce.api.param;

public enum SalesforceOAuthImmediate {
    TRUE, FALSE
}
