/*
 * Declares the Mule extension entry point through annotations alone: one configuration class, the
 * "salesforce" XML prefix, the Select category, an enterprise license that also accepts evaluation
 * licenses, and the extension's error types.
 */
package org.mule.extension.salesforce.internal;

import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;

/**
 * The class body stays empty because the Mule runtime builds the extension model from these
 * annotations.
 */
@Configurations(SalesforceConfiguration.class)
@Xml(prefix = "salesforce")
@Extension(name = "Salesforce", category = Category.SELECT)
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@ErrorTypes(SalesforceErrorType.class)
public class SalesforceExtension {

}
