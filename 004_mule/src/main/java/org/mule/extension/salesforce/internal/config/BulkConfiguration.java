/*
 * Defines the Bulk configuration. It publishes the operations in BulkOperations and lets a user
 * back them with any one of the four listed connection providers. The name sfdc-bulk identifies it
 * in the extension model, and the display name Bulk labels it in the UI.
 */
package org.mule.extension.salesforce.internal.config;

import org.mule.extension.salesforce.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.JWTConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthUserPassConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.SAMLConnectionProvider;
import org.mule.extension.salesforce.internal.operation.BulkOperations;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@Operations(BulkOperations.class)
@ConnectionProviders({BasicConnectionProvider.class,
    JWTConnectionProvider.class,
    SAMLConnectionProvider.class,
    OAuthUserPassConnectionProvider.class})
@Configuration(name = "sfdc-bulk")
@DisplayName("Bulk")
public class BulkConfiguration {

}
