/*
 * Streams the results of a Bulk API query job page by page as lists of string maps, with one map
 * per CSV row keyed by column name. An inner PageIterator does the HTTP work. On first use it
 * fetches the first results page and the job info. Each later call hands back the buffered page
 * and fetches the next one using the Sforce-Locator value from the previous response. The
 * iterator's buffered rows and locator, together with the outer jobInfo, are shared state, and
 * jobInfo must be loaded before any CSV is parsed because it supplies the column delimiter.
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

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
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

  /**
   * Name of the response header whose value points to the next results page.
   */
  public static final String SF_LOCATOR = "Sforce-Locator";

  private static final Logger logger = LoggerFactory.getLogger(QueryJobPagingDelegate.class);

  private PageIterator pageIterator = new PageIterator();

  private String queryJobId;

  private ReadTimeoutParams readTimeout;
  /**
   * Filled once by the iterator's first fetch and used afterwards only to pick the CSV delimiter.
   */
  private QueryJobInfo jobInfo;
  /**
   * Sent as the maxRecords query parameter on every results request, so it caps the rows in each
   * page.
   */
  private Integer maxRecordsPerPage;

  public QueryJobPagingDelegate(String queryJobId, Integer maxRecordsPerPage, ReadTimeoutParams readTimeout) {
    this.queryJobId = queryJobId;
    this.readTimeout = readTimeout;
    this.maxRecordsPerPage = maxRecordsPerPage;
  }

  @Override
  public List<Map<String, String>> getPage(ForceWSCConnection connection) {
    // Once the locator is gone and the last buffered page has been handed out, an empty list is
    // returned, which ends the stream.
    if (!pageIterator.hasNext(connection)) {
      return Collections.emptyList();
    }
    return pageIterator.next(connection);
  }

  @Override
  public Optional<Integer> getTotalResults(ForceWSCConnection connection) {
    // No total is offered, so callers only learn the end from an empty page.
    return Optional.empty();
  }

  @Override
  public void close(ForceWSCConnection connection) {

  }

  public class PageIterator {

    public static final String SERVICES_DATA_V = "/services/data/v";
    public static final String JOBS_QUERY = "/jobs/query/";
    public static final String RESULTS = "/results";

    private boolean isFirst = true;
    private List<Map<String, String>> currentResults = new ArrayList<>();
    private String queryLocator;


    boolean hasNext(ForceWSCConnection connection) {
      initialFetch(connection);
      // True while another page can be fetched or the buffered page is still unread. For example,
      // after the last page arrives the locator is null but its rows are still pending, so one
      // more next call is allowed.
      return queryLocator != null || currentResults.size() != 0;
    }

    public List<Map<String, String>> next(ForceWSCConnection connection) {
      initialFetch(connection);
      // The buffered page is returned and the buffer is refilled first. With pages A, B and C: the
      // first fetch buffers A; next returns A and buffers B; next returns B and buffers C with a
      // null locator; the last next returns C and empties the buffer.
      List<Map<String, String>> results = currentResults;
      if (queryLocator != null) {
        logger.debug("Querying next page using locator: {}", queryLocator);
        StringBuilder endpointBuilder = new StringBuilder();
        endpointBuilder
            .append(connection.getBaseUrl())
            .append(SERVICES_DATA_V)
            .append(connection.getApiVersion())
            .append(JOBS_QUERY)
            .append(queryJobId)
            .append(RESULTS)
            .append("?locator=").append(queryLocator)
            .append("&maxRecords=" + maxRecordsPerPage);

        HttpResponse response =
            connection.send(endpointBuilder.toString(),
                            HttpConstants.Method.GET,
                            null,
                            getDefaultHttpHeaders(connection),
                            null,
                            readTimeout);
        String csvBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);

        // A missing header or the literal "null" ends the paging
        queryLocator =
            (String) Optional.ofNullable(response.getHeaderValue(SF_LOCATOR))
                .filter(s -> !"null".equalsIgnoreCase(s)).orElse(null);
        currentResults = csvToListOfMap(csvBody);
      } else {
        currentResults = new ArrayList<>();
      }
      return results;
    }

    /**
     * Runs only once. It requests the first results page, then the job info, and only then parses
     * the CSV, because parsing needs jobInfo's column delimiter. isFirst is cleared only after
     * every step succeeds, so a failure here repeats the whole fetch on the next call.
     */
    private void initialFetch(ForceWSCConnection connection) {
      if (isFirst) {
        StringBuilder endpointBuilder = new StringBuilder();
        endpointBuilder
            .append(connection.getBaseUrl())
            .append(SERVICES_DATA_V)
            .append(connection.getApiVersion())
            .append(JOBS_QUERY)
            .append(queryJobId)
            .append(RESULTS)
            .append("?maxRecords=" + maxRecordsPerPage);
        HttpResponse response =
            connection.send(endpointBuilder.toString(),
                            HttpConstants.Method.GET,
                            null,
                            getDefaultHttpHeaders(connection),
                            null,
                            readTimeout);
        String csvBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);

        StringBuilder jobEndPointBuilder = new StringBuilder();
        jobEndPointBuilder
            .append(connection.getBaseUrl())
            .append(SERVICES_DATA_V)
            .append(connection.getApiVersion())
            .append(JOBS_QUERY)
            .append(queryJobId);

        HttpResponse jobInfoResponse = connection.send(jobEndPointBuilder.toString(),
                                                       HttpConstants.Method.GET,
                                                       null,
                                                       getDefaultHttpHeaders(connection),
                                                       null,
                                                       readTimeout);
        String queryJobInfoContent = IOUtils.toString(jobInfoResponse.getEntity().getContent());

        JSONObject jsonObject = new JSONObject(queryJobInfoContent);
        // The content is parsed into a JSONObject before mapping, so malformed JSON fails here
        // with the JSON library's exception.
        jobInfo = JSONObjectMapper.mapJsonToObject(jsonObject.toString(), QueryJobInfo.class);

        currentResults = csvToListOfMap(csvBody);
        // The locator is kept unless the header is missing or holds the literal "null"
        String firstLocator = response.getHeaderValue(SF_LOCATOR);
        queryLocator = firstLocator == null || "null".equalsIgnoreCase(firstLocator) ? null : firstLocator;
        isFirst = false;
      }
    }

    public boolean isFirst() {
      return isFirst;
    }

    /**
     * The first CSV record is taken as the header, and each later row becomes a map from column
     * name to value, so a body with only a header gives an empty list. The delimiter name from
     * jobInfo must match a CSVColumnDelimiter constant, or valueOf throws.
     */
    private List<Map<String, String>> csvToListOfMap(String csv) {
      List<Map<String, String>> results = new ArrayList<>();

      CSVParser parser;
      try {
        parser = CSVFormat.DEFAULT
            .withFirstRecordAsHeader()
            .withDelimiter(CSVColumnDelimiter.valueOf(jobInfo.getColumnDelimiter()).getCharacter().charAt(0))
            .parse(new StringReader(csv));
      } catch (IOException e) {
        throw new SalesforceException("Unable to parse CSV result", e);
      }

      parser.forEach(record -> results.add(record.toMap()));
      return results;
    }

    /**
     * Built fresh for each request, so the connection's current session id is used as the bearer
     * token.
     */
    private Map<String, String> getDefaultHttpHeaders(ForceWSCConnection connection) {
      HashMap<String, String> headers = new HashMap<>();
      headers.put("Content-Type", "application/json; charset=UTF-8");
      headers.put("Accept", "application/json");
      headers.put("Authorization", "Bearer " + connection.getSessionId());
      return headers;
    }

  }

}
