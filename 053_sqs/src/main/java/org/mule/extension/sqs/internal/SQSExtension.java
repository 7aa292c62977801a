package org.mule.extension.sqs.internal;

import org.mule.extension.sqs.internal.config.SQSConfiguration;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;

/**
 * This is the main class of an extension, it is the entry point from which configurations, connection providers, operations and
 * sources are going to be declared.
 */
@Extension(
    name = "Amazon SQS",
    category = Category.SELECT)
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@Configurations(SQSConfiguration.class)
@Xml(prefix = "sqs")
public class SQSExtension {}
