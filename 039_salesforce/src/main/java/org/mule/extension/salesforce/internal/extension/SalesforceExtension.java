/*
 * Declares the Salesforce connector to the Mule extension model. It sets the XML prefix
 * salesforce, one configuration class (SalesforceConfiguration) and the error types enum. It also
 * places the connector in the Select category and requires an enterprise license, with evaluation
 * licenses allowed.
 */
package org.mule.extension.salesforce.internal.extension;

import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;

/**
 * Salesforce Extension
 */
@Configurations(SalesforceConfiguration.class)
@Xml(prefix = "salesforce")
@Extension(name = "Salesforce", category = Category.SELECT)
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@ErrorTypes(SalesforceErrorType.class)
public class SalesforceExtension {

  /**
   * The runtime reads only the annotations, so instances carry no state.
   */
  public SalesforceExtension() {}


}
