/*
 * Turns a paged DynamoDB Streams SDK call into a Mule paging provider, with the SDK details
 * supplied as functions by each subclass. Each getPage runs the stored retrieval function and then
 * replaces it. When the response has a continuation token, the replacement calls the service with
 * that token. When it has none, the replacement only builds an empty result and makes no service
 * call. Each SDK element in the response is parsed and wrapped in a Result tagged with the
 * response's request id. The position is kept in that one mutable field, so an instance serves one
 * pass through the pages.
 */
package org.mule.extension.dynamodb.internal.operation.paging;

import com.amazonaws.AmazonWebServiceResult;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mule.extension.dynamodb.api.attributes.RequestIDAttribute;
import org.mule.extension.dynamodb.internal.connection.DynamoDBStreamsConnection;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * TYPE is the element handed to the flow and UNPARSED_TYPE is the SDK element it is parsed from;
 * REQUEST and RESULT are the SDK call's request and response.
 */
public abstract class DynamoDBStreamsPagingProvider<TYPE, UNPARSED_TYPE, REQUEST, RESULT extends AmazonWebServiceResult>
    implements PagingProvider<DynamoDBStreamsConnection, Result<TYPE, RequestIDAttribute>> {

  private final BiFunction<DynamoDBStreamsConnection, REQUEST, RESULT> clientListFunction;
  private final BiFunction<REQUEST, String, REQUEST> appendNextTokenFunction;
  private final Supplier<RESULT> resultConstructor;
  private final Function<RESULT, List<UNPARSED_TYPE>> extractionFunction;
  private final Function<UNPARSED_TYPE, TYPE> parsingFunction;
  private final REQUEST request;
  private final Function<RESULT, String> getNextTokenFunction;
  /**
   * Holds the next call to make; it is the only field that changes, and it is reassigned after
   * every page.
   */
  private Function<DynamoDBStreamsConnection, RESULT> resultRetrievalFunction;

  public DynamoDBStreamsPagingProvider(REQUEST request,
                                       BiFunction<DynamoDBStreamsConnection, REQUEST, RESULT> clientListFunction,
                                       Function<RESULT, String> getNextTokenFunction,
                                       BiFunction<REQUEST, String, REQUEST> appendNextTokenFunction,
                                       Supplier<RESULT> resultConstructor,
                                       Function<RESULT, List<UNPARSED_TYPE>> extractionFunction,
                                       Function<UNPARSED_TYPE, TYPE> parsingFunction) {
    this.request = request;
    // The first page uses the request exactly as given, with no continuation token applied.
    this.resultRetrievalFunction = client -> clientListFunction.apply(client, request);
    this.clientListFunction = clientListFunction;
    this.getNextTokenFunction = getNextTokenFunction;
    this.appendNextTokenFunction = appendNextTokenFunction;
    this.resultConstructor = resultConstructor;
    this.extractionFunction = extractionFunction;
    this.parsingFunction = parsingFunction;
  }

  @Override
  public List<Result<TYPE, RequestIDAttribute>> getPage(DynamoDBStreamsConnection streamsClient) {

    RESULT result = resultRetrievalFunction.apply(streamsClient);

    // Trace: the first response carries token t1, so the next page calls the client with the
    // request after appendNextTokenFunction applies t1. A later response with a null token
    // switches to the constructor, so the following page makes no service call and comes back
    // empty.
    this.resultRetrievalFunction =
        Optional.ofNullable(getNextTokenFunction.apply(result))
            .map(token -> (Function<DynamoDBStreamsConnection, RESULT>) client -> clientListFunction.apply(client,
                                                                                                          appendNextTokenFunction
                                                                                                              .apply(request,
                                                                                                                     token)))
            .orElseGet(() -> (Function<DynamoDBStreamsConnection, RESULT>) (value) -> resultConstructor.get());

    // Every element of this page carries the request id of this one service response. A freshly
    // constructed result holds no list: that is an empty page, which ends the paging.
    List<UNPARSED_TYPE> unparsedList = Optional.ofNullable(extractionFunction.apply(result)).orElseGet(Collections::emptyList);
    return unparsedList
        .stream()
        .map(parsingFunction)
        .map(parsedValue -> Result
            .<TYPE, RequestIDAttribute>builder().output(parsedValue)
            .attributes(new RequestIDAttribute(result.getSdkResponseMetadata().getRequestId()))
            .mediaType(MediaType.APPLICATION_JAVA)
            .<TYPE, RequestIDAttribute>build())
        .collect(Collectors.toList());
  }

  @Override
  public Optional<Integer> getTotalResults(DynamoDBStreamsConnection streamsClient) {
    // The total count is not known before walking all the pages.
    return Optional.empty();
  }

  /**
   * Does nothing, because this provider opens nothing that needs closing.
   */
  @Override
  public void close(DynamoDBStreamsConnection streamsClient) {}
}
