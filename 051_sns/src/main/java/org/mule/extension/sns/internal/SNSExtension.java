/*
 * Entry point of the connector: its annotations register the single configuration class and bind
 * the XML namespace prefix, both taken from the constants declared here.
 */
package org.mule.extension.sns.internal;

import org.mule.extension.sns.internal.config.SNSConfiguration;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;

@Extension(name = SNSExtension.EXTENSION_NAME)
@Configurations(SNSConfiguration.class)
@Xml(prefix = SNSExtension.XML_PREFIX)
public class SNSExtension {

  public static final String EXTENSION_NAME = "Amazon SNS";
  public static final String EXTENSION_DESCRIPTION = "This is AWS SNS Mule 4 connector.";
  /**
   * Namespace prefix for this connector's elements in Mule XML configuration files.
   */
  public static final String XML_PREFIX = "sns";

}
