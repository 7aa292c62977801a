package org.mule.extension.s3.internal;

import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.error.S3ErrorType;
import org.mule.extension.s3.internal.error.S3ExceptionHandler;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;

/**
 * This class represents an extension into the Mule engine, declares its name
 * the configurations it provides and the exception handler to be used
 * for that configurations.
 *
 */
@Extension(name = S3Extension.EXTENSION_NAME)
@Configurations({S3Configuration.class})
@OnException(S3ExceptionHandler.class)
@Xml(prefix = S3Extension.XML_PREFIX)
@ErrorTypes(S3ErrorType.class)
public class S3Extension {
  // Used as the @Extension name, so changing it renames the extension.
  public static final String EXTENSION_NAME = "Amazon S3";
  public static final String EXTENSION_DESCRIPTION = "This is AWS S3 Mule 4 connector.";
  // Used as the XML prefix through @Xml. Changing it breaks existing configurations that use s3
  // elements.
  public static final String XML_PREFIX = "s3";
}
