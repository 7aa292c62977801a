package org.mule.extension.microsoftdynamics365.internal.operation;

import java.util.List;
import java.util.Map;

/**
 * One page of a query as the service sent it: its records and, on the last page of a tracked query, the delta link.
 */
public class RawEntitiesResponse {

  private final List<Map<String, Object>> results;
  private final String deltaLink;

  public RawEntitiesResponse(List<Map<String, Object>> results, String deltaLink) {
    this.results = results;
    this.deltaLink = deltaLink;
  }

  public List<Map<String, Object>> getResults() {
    return results;
  }

  public String getDeltaLink() {
    return deltaLink;
  }
}
