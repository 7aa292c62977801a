/*
 * Declares the Mule extension named "Amazon RDS", binds its RDSConfiguration and sets the XML
 * prefix that flows use for its elements.
 */
package org.mule.extension.rds.internal;

import org.mule.extension.rds.internal.config.RDSConfiguration;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;

/**
 * The annotations read the constants below, so changing XML_PREFIX changes the element prefix in
 * every app that uses this extension.
 */
@Extension(name = RDSExtension.EXTENSION_NAME)
@Configurations(RDSConfiguration.class)
@Xml(prefix = RDSExtension.XML_PREFIX)
public class RDSExtension {

  public static final String EXTENSION_NAME = "Amazon RDS";
  public static final String EXTENSION_DESCRIPTION = "This is AWS RDS Mule 4 connector.";
  public static final String XML_PREFIX = "rds";

}
