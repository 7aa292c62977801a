/*
 * Declares the Salesforce connector to the Mule SDK: its one configuration class, the salesforce
 * XML prefix, the Select category, and SalesforceErrorType as the enum of error types operations
 * can raise.
 */
package org.mule.extension.salesforce.internal.extension;

import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;

@Configurations(SalesforceConfiguration.class)
@Xml(prefix = "salesforce")
@Extension(name = "Salesforce", category = Category.SELECT)
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@ErrorTypes(SalesforceErrorType.class)
public class SalesforceExtension {
}
