/*
 * Pages through the CSV results of a bulk query job and turns each CSV row into a map from column
 * header to value. Each getPage call goes to the inner PageIterator. On first use, the iterator
 * fetches the first results page and the job description, which supplies the column delimiter.
 * After that, each call returns the page already buffered and fetches the following one, using the
 * locator from the Sforce-Locator response header. No total count is reported, and an empty list
 * is returned once no locator or buffered rows remain.
 */
package org.mule.extension.salesforce.internal.operation.util;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONObject;
import org.mule.extension.salesforce.api.bulk.QueryJobInfo;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.mapper.JSONObjectMapper;
import org.mule.extension.salesforce.internal.service.util.CSVColumnDelimiter;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryJobPagingDelegate implements PagingProvider<ForceWSCConnection, Map<String, String>> {

  private static final Logger logger = LoggerFactory.getLogger(QueryJobPagingDelegate.class);
  /**
   * Holds all paging state (first-fetch flag, buffered rows, locator), so a delegate instance
   * serves a single pass over one job's results.
   */
  private PageIterator pageIterator = new PageIterator();

  private String queryJobId;
  private ReadTimeoutParams readTimeout;
  private QueryJobInfo jobInfo;
  /**
   * Sent as the maxRecords query parameter on every results request, so it caps the rows in each
   * page.
   */
  private Integer maxRecordsPerPage;

  public static final String SF_LOCATOR = "Sforce-Locator";

  public QueryJobPagingDelegate(String queryJobId, Integer maxRecordsPerPage, ReadTimeoutParams readTimeout) {
    this.queryJobId = queryJobId;
    this.readTimeout = readTimeout;
    this.maxRecordsPerPage = maxRecordsPerPage;
  }

  /**
   * Returns the rows buffered by the previous fetch; hasNext runs the initial fetch first, so the
   * first call already gets the first page.
   */
  @Override
  public List<Map<String, String>> getPage(ForceWSCConnection connection) {
    if (pageIterator.hasNext(connection)) {
      return pageIterator.next(connection);
    } else {
      return Collections.emptyList();
    }
  }

  @Override
  public Optional<Integer> getTotalResults(ForceWSCConnection connection) {
    return Optional.empty();
  }

  /**
   * Nothing stays open between pages because each response body is read fully into a string before
   * parsing.
   */
  @Override
  public void close(ForceWSCConnection connection) {
    // Do nothing.
  }

  /**
   * Inner class so it can read queryJobId, maxRecordsPerPage, readTimeout and jobInfo from the
   * enclosing delegate.
   */
  public class PageIterator {

    public static final String SERVICES_DATA_V = "/services/data/v";
    public static final String JOBS_QUERY = "/jobs/query/";
    public static final String RESULTS = "/results";
    private boolean isFirst = true;
    /**
     * The page that the next call to next returns; replaced after each fetch.
     */
    private List<Map<String, String>> currentResults = new ArrayList<>();
    /**
     * Locator for the following page as taken from the response header; set to null once the
     * header is missing or equal to "null" on later pages.
     */
    private String queryLocator;

    /**
     * True while a further page can be requested or rows are still buffered; the initial fetch
     * runs here if it has not yet.
     */
    boolean hasNext(ForceWSCConnection connection) {
      initialFetch(connection);
      return queryLocator != null || !currentResults.isEmpty();
    }

    public List<Map<String, String>> next(ForceWSCConnection connection) {
      initialFetch(connection);
      // Kept before currentResults is overwritten, so the caller gets the page fetched earlier
      // while the new one is buffered for the following call.
      List<Map<String, String>> results = currentResults;
      // The locator header may hold the literal "null" once the last page is reached
      if (queryLocator != null && !queryLocator.equalsIgnoreCase("null")) {
        logger.debug("Querying next page using locator: {}", queryLocator);
        // Example: base URL, then "/services/data/v" plus API version, "/jobs/query/", job id,
        // "/results?locator=L&maxRecords=N".
        final String uri = connection.getBaseUrl() + SERVICES_DATA_V + connection.getApiVersion() + JOBS_QUERY
            + queryJobId + RESULTS + "?locator=" + queryLocator + "&maxRecords=" + maxRecordsPerPage;
        HttpResponse response = connection.send(uri, HttpConstants.Method.GET, null, getDefaultHttpHeaders(connection), null,
                                                readTimeout);
        String csvBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);

        // A missing header or the exact text "null" becomes null, which ends paging once the
        // buffer drains.
        queryLocator = Optional.ofNullable(response.getHeaderValue(SF_LOCATOR))
            .filter(Predicate.isEqual("null").negate())
            .orElse(null);

        currentResults = csvToListOfMap(csvBody);
      } else {
        // No more pages, so the buffer is cleared; with the locator null, hasNext then returns
        // false.
        currentResults = new ArrayList<>();
      }
      return results;
    }

    /**
     * Runs only on the first call. It fetches the first results page and then the job description.
     * jobInfo must be set before the CSV is parsed because the delimiter comes from it.
     */
    private void initialFetch(ForceWSCConnection connection) {
      if (isFirst) {
        final String uri = connection.getBaseUrl() + SERVICES_DATA_V + connection.getApiVersion() + JOBS_QUERY + queryJobId
            + RESULTS + "?maxRecords=" + maxRecordsPerPage;
        HttpResponse response = connection.send(uri, HttpConstants.Method.GET, null, getDefaultHttpHeaders(connection), null,
                                                readTimeout);
        String csvBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);

        final String jobUri = connection.getBaseUrl() + SERVICES_DATA_V + connection.getApiVersion() + JOBS_QUERY + queryJobId;
        HttpResponse jobResponse = connection.send(jobUri, HttpConstants.Method.GET, null, getDefaultHttpHeaders(connection),
                                                   null, readTimeout);
        String jobResponseBody = IOUtils.toString(jobResponse.getEntity().getContent());
        JSONObject jsonObject = new JSONObject(jobResponseBody);
        jobInfo = JSONObjectMapper.mapJsonToObject(jsonObject.toString(), QueryJobInfo.class);

        currentResults = csvToListOfMap(csvBody);
        // Stored as received; a literal "null" here is caught by the check in next rather than
        // filtered now.
        queryLocator = response.getHeaderValue(SF_LOCATOR);
        isFirst = false;
      }
    }

    public boolean isFirst() {
      return isFirst;
    }

    /**
     * The first CSV row is taken as the header, and each later row becomes one map keyed by those
     * headers. The job's delimiter name is looked up in CSVColumnDelimiter, and the first
     * character of its value is used.
     */
    private List<Map<String, String>> csvToListOfMap(final String csv) {
      final List<Map<String, String>> results = new ArrayList<>();
      Iterable<CSVRecord> records = null;

      try {
        records = CSVFormat.DEFAULT
            .withFirstRecordAsHeader()
            .withDelimiter(CSVColumnDelimiter.valueOf(jobInfo.getColumnDelimiter()).getCharacter().charAt(0))
            .parse(new StringReader(csv));
      } catch (IOException e) {
        // IOException from the parser is rethrown as an unchecked SalesforceException.
        throw new SalesforceException("Unable to parse CSV result", e);
      }

      records.forEach(record -> results.add(record.toMap()));

      return results;
    }

    /**
     * Rebuilt for every request, so the bearer token always carries the connection's current
     * session id.
     */
    private Map<String, String> getDefaultHttpHeaders(ForceWSCConnection connection) {
      final Map<String, String> headers = new HashMap<>();
      headers.put("Content-Type", "application/json; charset=UTF-8");
      headers.put("Accept", "application/json");
      headers.put("Authorization", "Bearer " + connection.getSessionId());

      return headers;
    }
  }
}
