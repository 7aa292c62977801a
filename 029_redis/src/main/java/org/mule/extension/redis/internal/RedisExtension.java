/*
 * Declares the Redis connector to the Mule runtime: it exposes the redis configuration under the
 * XML prefix redis and publishes the error types defined by RedisErrorType.
 */
package org.mule.extension.redis.internal;

import org.mule.extension.redis.api.error.RedisErrorType;
import org.mule.extension.redis.internal.config.RedisConfiguration;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;

@Configurations(RedisConfiguration.class)
@Xml(prefix = "redis")
@Extension(name = "Redis", description = "Connector to manipulate specific data to Redis.")
@ErrorTypes(RedisErrorType.class)
public class RedisExtension {

}
