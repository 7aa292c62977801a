/*
 * Declares the Salesforce connector to the Mule runtime. The annotations alone carry the
 * declaration: they group seven configuration classes under the XML prefix salesforce and register
 * SalesforceErrorType as the source of the connector's error types. Each configuration brings its
 * own operations or sources.
 */
package org.mule.extension.salesforce.internal;

import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.config.ApexConfiguration;
import org.mule.extension.salesforce.internal.config.BayeuxConfiguration;
import org.mule.extension.salesforce.internal.config.BulkConfiguration;
import org.mule.extension.salesforce.internal.config.CoreConfiguration;
import org.mule.extension.salesforce.internal.config.MetadataConfiguration;
import org.mule.extension.salesforce.internal.config.StreamConfiguration;
import org.mule.extension.salesforce.internal.config.UtilityConfiguration;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;

/**
 * A configuration class is exposed by the runtime only if it is listed here, so any new one has to
 * be added to this list.
 */
@Configurations({BulkConfiguration.class,
    CoreConfiguration.class,
    StreamConfiguration.class,
    MetadataConfiguration.class,
    ApexConfiguration.class,
    BayeuxConfiguration.class,
    UtilityConfiguration.class})
@Xml(prefix = "salesforce")
@Extension(name = "Salesforce", description = "Connector to manipulate specific data to Salesforce CRM.")
@ErrorTypes(SalesforceErrorType.class)
public class SalesforceExtension {

}
