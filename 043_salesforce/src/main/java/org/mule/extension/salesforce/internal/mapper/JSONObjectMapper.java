package org.mule.extension.salesforce.internal.mapper;

import com.google.gson.Gson;

/**
 * Reads JSON documents of the REST APIs into the Extension's types, by field name.
 */
public final class JSONObjectMapper {

  private static final Gson GSON = new Gson();

  private JSONObjectMapper() {}

  public static <T> T mapJsonToObject(String json, Class<T> type) {
    return GSON.fromJson(json, type);
  }
}
