package org.mule.extension.internal.transformation;

import java.util.Map;

/**
 * A SQL SELECT text with named parameter placeholders, and the values of those parameters.
 */
public class SQLPreparedStatementQuery {

  private final String query;
  private final Map<String, Object> parameters;

  public SQLPreparedStatementQuery(String query, Map<String, Object> parameters) {
    this.query = query;
    this.parameters = parameters;
  }

  public String getQuery() {
    return query;
  }

  public Map<String, Object> getParameters() {
    return parameters;
  }
}
