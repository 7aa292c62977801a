/*
 * Declares the extension named Jwt-Acqua under the XML namespace prefix jwt-acqua, with
 * JwtAcquaConfiguration as its only configuration.
 */
package org.mule.extension.jwt.acqua.internal.extension;

import org.mule.extension.jwt.acqua.internal.config.JwtAcquaConfiguration;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;

@Xml(prefix = "jwt-acqua")
@Extension(name = "Jwt-Acqua")
@Configurations(JwtAcquaConfiguration.class)
public class JwtAcquaExtension {

}
