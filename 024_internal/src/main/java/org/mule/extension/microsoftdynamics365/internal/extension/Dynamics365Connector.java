/*
 * Declares the Mule extension entirely through annotations, with an empty class body. The runtime
 * reads the configuration class, the "dynamics" XML prefix, the Select category, the enterprise
 * license requirement (evaluation licenses accepted) and the error type enum from it.
 */
package org.mule.extension.microsoftdynamics365.internal.extension;

import org.mule.extension.microsoftdynamics365.internal.config.Dynamics365Configuration;
import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;

@Configurations(Dynamics365Configuration.class)
@Xml(prefix = "dynamics")
@Extension(name = "Dynamics 365", category = Category.SELECT)
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@ErrorTypes(Dynamics365ErrorType.class)
public class Dynamics365Connector {


}
