/*
 * Holds the query parameter map given at construction and returns it unchanged; the no-argument
 * constructor leaves the map null.
 */
package org.mule.extension.api.transformation;

import java.util.Map;

public class SQLTransformerOutputAttributes {

  private Map<String, Object> queryParameters;

  public SQLTransformerOutputAttributes() {}

  public SQLTransformerOutputAttributes(Map<String, Object> parameters) {
    this.queryParameters = parameters;
  }

  public Map<String, Object> getQueryParameters() {
    return queryParameters;
  }

}
