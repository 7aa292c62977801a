/*
 * Declares the Mule extension entry point, registering SQSConfiguration as its only configuration
 * and taking the extension name and XML prefix from the constants below.
 */
package org.mule.extension.sqs.internal;

import org.mule.extension.sqs.internal.config.SQSConfiguration;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;

@Extension(name = SQSExtension.EXTENSION_NAME)
@Configurations({ SQSConfiguration.class })
@Xml(prefix = SQSExtension.XML_PREFIX)
public class SQSExtension {

    public static final String EXTENSION_NAME = "Amazon SQS";
    public static final String EXTENSION_DESCRIPTION = "This is AWS SQS Mule 4 connector.";
    // The @Xml annotation reads this, so this extension's elements are written with the sqs prefix
    // in Mule XML.
    public static final String XML_PREFIX = "sqs";

}
