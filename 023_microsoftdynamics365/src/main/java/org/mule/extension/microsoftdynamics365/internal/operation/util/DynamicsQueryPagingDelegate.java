/*
 * Streams query results one page at a time for the Mule paging framework. Each getPage call first
 * checks the fetch size, then builds an API service from the connection it is given. It then
 * requests the page at retrieveURI and replaces retrieveURI with the response's "@odata.nextLink".
 * When that link is absent, retrieveURI becomes null and the next call returns an empty list,
 * which ends paging. The first request's URI is built with DynamicsUtils.getURI, while later
 * requests pass the server-supplied link straight to URI.create.
 */
package org.mule.extension.microsoftdynamics365.internal.operation.util;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.service.Dynamics365APIService;
import org.mule.extension.microsoftdynamics365.internal.service.exception.DynamicsException;
import org.mule.extension.microsoftdynamics365.internal.service.exception.UnauthorizedAccessException;
import org.mule.extension.microsoftdynamics365.internal.service.impl.Dynamics365APIServiceImpl;
import org.mule.extension.microsoftdynamics365.internal.utils.DynamicsUtils;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicsQueryPagingDelegate implements PagingProvider<Dynamics365Connection, Map<String, Object>> {

  private static final Logger logger = LoggerFactory.getLogger(DynamicsQueryPagingDelegate.class);

  /**
   * Checked on every getPage call: a pageSize of 5001 throws DynamicsException before any request
   * is sent, while 5000 passes.
   */
  private static final int MAX_PAGE_SIZE = 5000;
  private static final String MAX_PAGE_SIZE_ERROR = "You can't use a fetch size value greater than 5000.";

  private String retrieveURI;
  private Dynamics365APIService apiService;

  private int pageSize;

  /**
   * Stays true until one page has been read successfully, and picks how retrieveURI is turned into
   * a URI.
   */
  private boolean isFirstQuery = true;

  public DynamicsQueryPagingDelegate(String retrieveURI, int pageSize) {
    this.retrieveURI = retrieveURI;
    this.pageSize = pageSize;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Map<String, Object>> getPage(Dynamics365Connection connection) {
    validateFetchSize();
    logger.debug("Requesting new page");

    // The service is rebuilt on each call because the connection is supplied per page rather than
    // stored in this object.
    apiService = new Dynamics365APIServiceImpl(connection);

    if (retrieveURI == null) {
      logger.debug("Next query is null - do not retrieve more pages.");
      return Collections.emptyList();
    }
    return executeQuery(connection);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Optional<Integer> getTotalResults(Dynamics365Connection connection) {
    // Always reports -1, meaning no total count is computed.
    return Optional.of(-1);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close(Dynamics365Connection connection) {
    logger.debug("Nothing has to be done in order to close pagination.");
  }

  private List<Map<String, Object>> executeQuery(Dynamics365Connection connection) {
    // A relative query such as "accounts?$select=name" is prefixed with the API endpoint from the
    // connection's authentication context. A next link that already starts with "http" is used
    // unchanged.
    retrieveURI = retrieveURI.startsWith("http") ? retrieveURI : (connection.getAuthenticationContext().getApiEndpoint() + retrieveURI);
    URI uri = isFirstQuery ? DynamicsUtils.getURI(retrieveURI) : URI.create(retrieveURI);
    try {
      Map<String, Object> entitiesResponse = apiService.retrieveWithPagination(uri, pageSize);
      // The records of the page are read from the response's "value" entry.
      List<Map<String, Object>> values = (List<Map<String, Object>>)entitiesResponse.get("value");
      updateRetrieveURL(entitiesResponse);
      // On UnauthorizedAccessException this line is skipped. The error is logged and rethrown to the
      // caller, and retrieveURI and isFirstQuery stay as they were.
      isFirstQuery = false;
      return values;
    } catch (UnauthorizedAccessException e) {
      logger.error("Exception:", e);
      throw new DynamicsException(e.getMessage());
    }
  }

  private void updateRetrieveURL(Map<String, Object> entitiesResponse) throws DynamicsException {
    if (entitiesResponse == null) {
      retrieveURI = null;
    } else {
      String nextLink = (String) entitiesResponse.get("@odata.nextLink");
      // A missing next link sets retrieveURI to null, so the following getPage call returns an
      // empty list without a request.
      retrieveURI = (nextLink == null ? null : nextLink);
    }

  }

  private void validateFetchSize() throws DynamicsException {
    if (pageSize > MAX_PAGE_SIZE) {
      throw new DynamicsException(MAX_PAGE_SIZE_ERROR);
    }
  }

}
