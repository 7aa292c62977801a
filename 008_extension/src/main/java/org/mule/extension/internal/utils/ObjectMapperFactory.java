/*
 * Builds a Jackson JsonMapper that registers classpath modules, blocks unsafe polymorphic base
 * types and disables default typing.
 */
package org.mule.extension.internal.utils;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

public class ObjectMapperFactory {

  // to solve any polymorphic deserialization vulnerability issue
  public static JsonMapper buildJsonObjectMapper() {
    return JsonMapper.builder().findAndAddModules().enable(MapperFeature.BLOCK_UNSAFE_POLYMORPHIC_BASE_TYPES)
        .deactivateDefaultTyping().build();
  }
}
