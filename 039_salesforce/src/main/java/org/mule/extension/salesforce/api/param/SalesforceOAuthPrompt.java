/*
 * Names the two prompt choices an OAuth request can ask for.
 */
package org.mule.extension.salesforce.api.param;

public enum SalesforceOAuthPrompt {
    LOGIN, CONSENT
}
