/*
 * Streams RDS list results to the Mule runtime one page at a time, using six functions passed to
 * the constructor: these call the client, read a result's marker, add a marker to the request,
 * build an empty result, extract the raw items and parse each one. The next fetch is held in
 * resultRetrievalFunction, so each getPage both fetches a page and sets up the one after it, and
 * pages must be requested in order. No total count is reported, and close does nothing.
 */
package org.mule.extension.rds.internal.operation.paging;

import com.amazonaws.AmazonWebServiceResult;
import com.amazonaws.services.rds.AmazonRDS;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mule.extension.rds.api.attributes.RequestIDAttribute;
import org.mule.extension.rds.internal.connection.RDSConnection;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

public abstract class RDSPagingProvider<TYPE, UNPARSED_TYPE, REQUEST, RESULT extends AmazonWebServiceResult>
    implements PagingProvider<RDSConnection, Result<TYPE, RequestIDAttribute>> {

  private final BiFunction<AmazonRDS, REQUEST, RESULT> clientListFunction;
  private final BiFunction<REQUEST,String, REQUEST> appendMarkerFunction;
  private final Supplier<RESULT> resultConstructor;
  private final Function<RESULT, List<UNPARSED_TYPE>> extractionFunction;
  private final Function<UNPARSED_TYPE, TYPE> parsingFunction;
  /**
   * Kept unchanged as the base for every later page, because each marker is added to this original
   * request rather than to the previous page's request.
   */
  private final REQUEST request;
  private final Function<RESULT, String> getMarkerFunction;
  /**
   * Not final, because getBatch replaces it after each page; the first value, set in the
   * constructor, sends the request without any marker.
   */
  private Function<AmazonRDS, RESULT> resultRetrievalFunction;


  public RDSPagingProvider(REQUEST request, BiFunction<AmazonRDS, REQUEST, RESULT> clientListFunction,
                           Function<RESULT, String> getMarkerFunction, BiFunction<REQUEST,String, REQUEST> appendMarkerFunction,
                           Supplier<RESULT> resultConstructor, Function<RESULT, List<UNPARSED_TYPE>> extractionFunction,
                           Function<UNPARSED_TYPE, TYPE> parsingFunction) {
    this.request = request;
    this.resultRetrievalFunction = (AmazonRDS client) -> clientListFunction.apply(client, request);
    this.clientListFunction = clientListFunction;
    this.getMarkerFunction = getMarkerFunction;
    this.appendMarkerFunction = appendMarkerFunction;
    this.resultConstructor = resultConstructor;
    this.extractionFunction = extractionFunction;
    this.parsingFunction = parsingFunction;
  }

  private List<Result<TYPE, RequestIDAttribute>> getBatch(AmazonRDS initialClient) {
    // For example, if the first page returns marker "m1", the next call sends
    // appendMarkerFunction(request, "m1"). If that page returns a null marker, the call after it
    // skips the client and only builds a result with resultConstructor.
    RESULT result = resultRetrievalFunction.apply(initialClient);
    // Next call fetches the following page, or yields an empty result once there is no marker left
    resultRetrievalFunction = Optional.ofNullable(getMarkerFunction.apply(result))
             .<Function<AmazonRDS, RESULT>>map(token -> (AmazonRDS client) -> clientListFunction.apply(client, appendMarkerFunction.apply(request, token)))
             .orElseGet(() -> (AmazonRDS client) -> resultConstructor.get());
    // Every item on the page carries the request ID of the one response it came from, and an empty
    // extracted list gives an empty page.
    return extractionFunction.apply(result)
        .stream()
        .map(parsingFunction)
        .map(parsedValue -> Result
            .<TYPE, RequestIDAttribute>builder()
            .output(parsedValue)
            .attributes(new RequestIDAttribute(result.getSdkResponseMetadata().getRequestId()))
            .mediaType(MediaType.APPLICATION_JAVA)
            .build())
        .collect(Collectors.toList());
  }

  @Override
  public List<Result<TYPE, RequestIDAttribute>> getPage(RDSConnection rdsClient) {
    return getBatch(rdsClient.getAwsClient());
  }

  @Override
  public Optional<Integer> getTotalResults(RDSConnection rdsClient) {
    // No total is known in advance, so an empty Optional is returned.
    return Optional.empty();
  }

  @Override
  public void close(RDSConnection rdsClient) throws MuleException {
    // this is a no op since there's nothing to close here
  }
}
