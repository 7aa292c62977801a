package org.mule.extension.redis.internal;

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

/**
 * Redis extension.
 */
@Configurations(RedisConfiguration.class)
@Xml(prefix = "redis")
@Extension(name = "Redis", category = Category.SELECT)
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@OnException(RedisExceptionHandler.class)
@ErrorTypes(value = RedisErrorType.class)
public class RedisExtension {

}
