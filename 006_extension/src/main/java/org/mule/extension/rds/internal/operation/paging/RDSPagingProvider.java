/*
 * Pages through an RDS list call for Mule streaming and turns each raw item of a result into the
 * output type. The caller supplies functions to call the client with a request, read the
 * continuation marker from a result, rebuild the request with a marker, build a fresh result, pull
 * the items out and parse each one. Each getPage call runs the stored retrieval function and then
 * replaces it, so the provider keeps state between pages and pages must be fetched in order.
 */
package org.mule.extension.rds.internal.operation.paging;

import com.amazonaws.services.rds.AmazonRDS;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mule.extension.rds.internal.connection.RDSConnection;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

public abstract class RDSPagingProvider<TYPE, UNPARSED_TYPE, REQUEST, RESULT> implements PagingProvider<RDSConnection, TYPE> {


  private final BiFunction<AmazonRDS, REQUEST, RESULT> clientListFunction;
  private final BiFunction<REQUEST, String, REQUEST> appendMarkerFunction;
  private final Supplier<RESULT> resultConstructor;
  private final Function<RESULT, List<UNPARSED_TYPE>> extractionFunction;
  private final Function<UNPARSED_TYPE, TYPE> parsingFunction;
  private final REQUEST request;
  private final Function<RESULT, String> getMarkerFunction;
  /**
   * Not final: it starts as a call with the unmarked request, and getBatch swaps it after every
   * page for the call that fetches the next page.
   */
  private Function<AmazonRDS, RESULT> resultRetrievalFunction;

  public RDSPagingProvider(REQUEST request,
                           BiFunction<AmazonRDS, REQUEST, RESULT> clientListFunction,
                           Function<RESULT, String> getMarkerFunction,
                           BiFunction<REQUEST, String, REQUEST> appendMarkerFunction,
                           Supplier<RESULT> resultConstructor,
                           Function<RESULT, List<UNPARSED_TYPE>> extractionFunction,
                           Function<UNPARSED_TYPE, TYPE> parsingFunction) {
    this.request = request;
    this.resultRetrievalFunction = client -> clientListFunction.apply(client, request);
    this.clientListFunction = clientListFunction;
    this.getMarkerFunction = getMarkerFunction;
    this.appendMarkerFunction = appendMarkerFunction;
    this.resultConstructor = resultConstructor;
    this.extractionFunction = extractionFunction;
    this.parsingFunction = parsingFunction;
  }

  /**
   * For example, a result holding three items and marker m gives a three-element list, and the
   * next call sends the original request with m appended.
   */
  private List<TYPE> getBatch(AmazonRDS initialClient) {
    final RESULT result = resultRetrievalFunction.apply(initialClient);
    // Next call continues from the returned marker; without a marker, later calls yield an empty result
    this.resultRetrievalFunction = Optional.ofNullable(getMarkerFunction.apply(result))
        .map(token -> (Function<AmazonRDS, RESULT>) client -> clientListFunction
            .apply(client, appendMarkerFunction.apply(request, token)))
        .orElseGet(() -> value -> resultConstructor.get());

    return extractionFunction.apply(result).stream()
        .map(parsingFunction::apply)
        .collect(Collectors.toList());
  }

  @Override
  public List<TYPE> getPage(RDSConnection rdsClient) {
    // A connection whose client is not an AmazonRDS fails here with a ClassCastException.
    return getBatch(rdsClient.getAwsClient());
  }

  @Override
  public Optional<Integer> getTotalResults(RDSConnection rdsClient) {
    // No total is reported, so the count stays unknown until the pages run out.
    return Optional.empty();
  }

  @Override
  public void close(RDSConnection rdsClient) throws MuleException {}
}
