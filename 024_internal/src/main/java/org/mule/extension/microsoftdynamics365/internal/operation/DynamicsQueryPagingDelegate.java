package org.mule.extension.microsoftdynamics365.internal.operation;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;
import org.mule.extension.microsoftdynamics365.internal.error.exception.Dynamics365Exception;
import org.mule.extension.microsoftdynamics365.internal.utils.URIUtils;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * Pages through a query by following the service's next links. The first address may be relative to the API
 * endpoint; a page size asks the service for pages of that many records ("odata.maxpagesize").
 */
public class DynamicsQueryPagingDelegate implements PagingProvider<Dynamics365Connection, Map<String, Object>> {

  private static final String MAX_PAGE_SIZE_ERROR = "You can't use a fetch size value greater than 5000.";
  private static final String VALUE = "value";
  private static final String NEXT_LINK = "@odata.nextLink";
  private static final String DELTA_LINK = "@odata.deltaLink";
  private static final String PREFER = "Prefer";

  private String retrieveURI;
  private final Map<String, String> headers;
  private final Integer pageSize;
  private boolean isFirstQuery = true;

  public DynamicsQueryPagingDelegate(String retrieveURI, Map<String, String> headers, Integer pageSize) {
    if (pageSize != null && pageSize > Dynamics365Connection.MAX_PAGE_SIZE) {
      throw new Dynamics365Exception(MAX_PAGE_SIZE_ERROR, Dynamics365ErrorType.INVALID_PAGE_SIZE);
    }
    this.retrieveURI = retrieveURI;
    this.headers = new HashMap<>(Optional.ofNullable(headers).orElseGet(Collections::emptyMap));
    this.pageSize = pageSize;
    if (pageSize != null && !this.headers.containsKey(PREFER)) {
      this.headers.put(PREFER, "odata.maxpagesize=" + pageSize);
    }
  }

  @Override
  public List<Map<String, Object>> getPage(Dynamics365Connection connection) {
    return getRawPage(connection).getResults();
  }

  /**
   * The next page; an empty one once the last page was read.
   */
  @SuppressWarnings("unchecked")
  public RawEntitiesResponse getRawPage(Dynamics365Connection connection) {
    if (retrieveURI == null) {
      return new RawEntitiesResponse(Collections.emptyList(), null);
    }
    String address = retrieveURI.startsWith("http") ? retrieveURI : connection.getApiEndpoint() + retrieveURI;
    // only the first address is written by the user; the service's links are already encoded
    URI uri = isFirstQuery ? URIUtils.getURI(address) : URI.create(address);
    Map<String, Object> response = connection.execute(() -> connection.rawRetrieve(uri, headers));
    isFirstQuery = false;
    retrieveURI = (String) response.get(NEXT_LINK);
    List<Map<String, Object>> values = (List<Map<String, Object>>) response.get(VALUE);
    return new RawEntitiesResponse(values != null ? values : Collections.emptyList(), (String) response.get(DELTA_LINK));
  }

  @Override
  public Optional<Integer> getTotalResults(Dynamics365Connection connection) {
    return Optional.empty();
  }

  @Override
  public void close(Dynamics365Connection connection) {}
}
