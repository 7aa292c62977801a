/*
 * Declares the Amazon DynamoDB extension for the Mule runtime. The class body is empty, and
 * everything comes from its annotations: two configurations, the "dynamodb" XML prefix, an
 * exception handler and the error types.
 */
package org.mule.extension.dynamodb.internal.extension;

import org.mule.extension.dynamodb.internal.config.DynamoDBConfiguration;
import org.mule.extension.dynamodb.internal.config.DynamoDBStreamsConfiguration;
import org.mule.extension.dynamodb.internal.error.DynamoDBErrorType;
import org.mule.extension.dynamodb.internal.error.DynamoDBExceptionHandler;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;

/**
 * The runtime accepts evaluation licenses as well as enterprise ones. Exceptions from the
 * extension pass to DynamoDBExceptionHandler, so changes to handling or error types take effect
 * through these annotations.
 */
@Extension(name = "Amazon DynamoDB", category = Category.SELECT)
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@Configurations({DynamoDBConfiguration.class, DynamoDBStreamsConfiguration.class})
@Xml(prefix = "dynamodb")
@OnException(DynamoDBExceptionHandler.class)
@ErrorTypes(DynamoDBErrorType.class)
public class DynamoDBExtension {

}
