/*
 * Declares the Mule extension named Powershell, with the XML prefix powershell,
 * PowershellConfiguration as its configuration and PowershellError as its error types. It is
 * listed under the SELECT category and needs an enterprise license, though an evaluation license
 * is accepted.
 */
package org.mule.extension.powershell.internal.extension;

import org.mule.extension.powershell.internal.config.PowershellConfiguration;
import org.mule.extension.powershell.internal.error.PowershellError;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;

@Extension(name="Powershell", category = Category.SELECT)
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@Configurations(PowershellConfiguration.class)
@ErrorTypes(PowershellError.class)
@Xml(prefix ="powershell")
public class PowershellExtension {

	
	
}
