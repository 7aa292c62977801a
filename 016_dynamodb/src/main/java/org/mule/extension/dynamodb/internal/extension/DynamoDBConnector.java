/*
 * Declares the DynamoDB extension to the Mule runtime. The class has no members, and all of its
 * behaviour comes from its annotations: they register the table and Streams configurations, the
 * "dynamodb" XML namespace prefix, the exception handler applied to failures, the error type enum,
 * and the supported Java versions.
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
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * The enterprise license check still accepts an evaluation license, and Category.SELECT sets the
 * connector's licensing category.
 */
@Extension(name = "Amazon DynamoDB",
    category = Category.SELECT)
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@Configurations({DynamoDBConfiguration.class, DynamoDBStreamsConfiguration.class})
@Xml(prefix = "dynamodb")
@OnException(DynamoDBExceptionHandler.class)
@ErrorTypes(DynamoDBErrorType.class)
@JavaVersionSupport({JavaVersion.JAVA_8, JavaVersion.JAVA_11, JavaVersion.JAVA_17})
public class DynamoDBConnector {
}
