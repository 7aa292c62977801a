/*
 * Registers the Redis extension with the Mule runtime entirely through annotations on an empty
 * class. RedisConfiguration is its configuration, XML elements use the redis prefix,
 * RedisExceptionHandler converts thrown exceptions, and RedisErrorType lists its errors.
 */
package org.mule.extension.redis.internal.extension;

import org.mule.extension.redis.internal.config.RedisConfiguration;
import org.mule.extension.redis.internal.error.RedisErrorType;
import org.mule.extension.redis.internal.error.exceptions.RedisExceptionHandler;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.meta.JavaVersion;

@Configurations(RedisConfiguration.class)
@Xml(prefix = "redis")
@Extension(name = "Redis", category = Category.SELECT)
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@OnException(RedisExceptionHandler.class)
@ErrorTypes(RedisErrorType.class)
@JavaVersionSupport({JavaVersion.JAVA_8, JavaVersion.JAVA_11, JavaVersion.JAVA_17, JavaVersion.JAVA_25})
public class RedisConnector {


}
