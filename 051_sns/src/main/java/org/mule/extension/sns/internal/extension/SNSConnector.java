/*
 * Declares the Amazon SNS Mule extension purely through annotations: the XML prefix sns,
 * SNSConfiguration as its only configuration, SNSExceptionHandler for exceptions, and SNSErrorType
 * as its error types.
 */
package org.mule.extension.sns.internal.extension;

import org.mule.extension.sns.internal.config.SNSConfiguration;
import org.mule.extension.sns.internal.error.exception.SNSErrorType;
import org.mule.extension.sns.internal.exception.SNSExceptionHandler;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;

@Xml(prefix = "sns")
@Extension(name = "Amazon SNS", category = Category.SELECT)
@Configurations(SNSConfiguration.class)
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@OnException(SNSExceptionHandler.class)
@ErrorTypes(SNSErrorType.class)
public class SNSConnector {

}
