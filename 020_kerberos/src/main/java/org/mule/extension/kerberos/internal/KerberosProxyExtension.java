package org.mule.extension.kerberos.internal;

import org.mule.extension.http.api.request.proxy.HttpProxyConfig;
import org.mule.extension.kerberos.api.KerberosProxyAuthentication;
import org.mule.extension.kerberos.api.validation.KerberosValidationsProvider;
import org.mule.runtime.extension.api.annotation.Export;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.Import;
import org.mule.runtime.extension.api.annotation.SubTypeMapping;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * This class represents an extension into the Mule Runtime and enables you to configure components that use Kerberos authentication.
 */
@Extension(name = "kerberos")
@Import(type = HttpProxyConfig.class)
@SubTypeMapping(baseType = HttpProxyConfig.class, subTypes = {KerberosProxyAuthentication.class})
@Export(classes = KerberosValidationsProvider.class,
resources = "META-INF/services/org.mule.runtime.ast.api.validation.ValidationsProvider")
@Xml(prefix = "kerberos")
@JavaVersionSupport(JavaVersion.JAVA_17)
public class KerberosProxyExtension {

}
