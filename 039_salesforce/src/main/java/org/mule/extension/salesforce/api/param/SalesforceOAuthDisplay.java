/*
 * Names the three ways the OAuth authorization pages can be displayed.
 */
package org.mule.extension.salesforce.api.param;

public enum SalesforceOAuthDisplay {
    PAGE, POPUP, TOUCH
}
