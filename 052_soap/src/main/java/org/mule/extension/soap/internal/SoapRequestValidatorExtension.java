package org.mule.extension.soap.internal;

import org.mule.extension.soap.api.exception.SoapRequestValidatorErrors;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * This is the main class of an extension, is the entry point from which configurations and operations are going to be
 * declared.
 */
@Extension(name = SoapRequestValidatorExtension.NAME, category = Category.PREMIUM)
@Xml(prefix = "soap-request-validator")
@Configurations(ValidationConfiguration.class)
@ErrorTypes(SoapRequestValidatorErrors.class)
@JavaVersionSupport({JavaVersion.JAVA_8, JavaVersion.JAVA_11, JavaVersion.JAVA_17})
public class SoapRequestValidatorExtension {
  // Name used by @Extension. The extension's errors come from SoapRequestValidatorErrors, and
  // ValidationConfiguration is its only configuration.
  public static final String NAME = "SOAP Request Validator";
}
