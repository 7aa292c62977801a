package com.calralia.extensions.amqp.internal;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.exception.AmqpExceptionHandler;
import com.calralia.extensions.amqp.internal.config.AmqpConfig;

import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;

/**
 * Entry point of the AMQP extension, declaring its configurations, error types and exception handler.
 */
@Extension(name = "AMQP", category = Category.SELECT)
@Xml(prefix = "amqp")
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@Configurations({AmqpConfig.class})
@ErrorTypes(AmqpError.class)
@OnException(AmqpExceptionHandler.class)
public class AmqpConnector {

}
