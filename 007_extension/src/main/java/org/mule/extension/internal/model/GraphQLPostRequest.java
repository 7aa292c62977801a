package org.mule.extension.internal.model;

import java.util.Map;

/**
 * A parsed GraphQL request: the query document, the operation to run and its variables, whether it came as a POST
 * JSON body or as GET parameters.
 */
public class GraphQLPostRequest {

  private String query;
  private String operationName;
  private Map<String, Object> variables;

  public GraphQLPostRequest() {}

  public GraphQLPostRequest(String query, String operationName, Map<String, Object> variables) {
    this.query = query;
    this.operationName = operationName;
    this.variables = variables;
  }

  public String getQuery() {
    return query;
  }

  public String getOperationName() {
    return operationName;
  }

  public Map<String, Object> getVariables() {
    return variables;
  }
}
