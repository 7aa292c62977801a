/*
 * Declares the extension to the Mule runtime with an XML prefix of "dynamics" and a single
 * configuration. It requires an enterprise license but also accepts an evaluation license. Error
 * types come from the internal error enum, and operation exceptions go to a dedicated exception
 * handler.
 */
package org.mule.extension.microsoftdynamics365.internal;

import org.mule.extension.microsoftdynamics365.internal.config.Dynamics365Configuration;
import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;
import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ExceptionHandler;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;

/**
 * The class body is empty; the runtime reads every setting from these annotations when it loads
 * the extension.
 */
@Configurations(Dynamics365Configuration.class)
@Xml(prefix = "dynamics")
@Extension(name = "Dynamics 365", category = Category.SELECT)
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@ErrorTypes(Dynamics365ErrorType.class)
@OnException(Dynamics365ExceptionHandler.class)
public class Dynamics365Extension {
}
