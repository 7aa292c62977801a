/*
 * Generic paging engine for SNS list calls. A subclass supplies the list call, the token getter
 * and setter, an empty-result factory, an item extractor and a converter, and getPage chains them.
 * Each getPage call runs a stored pending call and then replaces it with the call for the
 * following page, so pages must be requested in order on one instance. Every converted item is
 * wrapped in a Mule Result that carries the SNS request ID of its page.
 */
package org.mule.extension.sns.internal.operation.paging;

import com.amazonaws.AmazonWebServiceResult;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mule.extension.sns.api.attributes.RequestIDAttribute;
import org.mule.extension.sns.internal.connection.SNSConnection;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

public abstract class SNSPagingProvider<TYPE, UNPARSED_TYPE, REQUEST, RESULT extends AmazonWebServiceResult>
    implements PagingProvider<SNSConnection, Result<TYPE, RequestIDAttribute>> {

  private final BiFunction<SNSConnection, REQUEST, RESULT> clientListFunction;
  private final BiFunction<REQUEST, String, REQUEST> appendNextTokenFunction;
  private final Supplier<RESULT> resultConstructor;
  private final Function<RESULT, List<UNPARSED_TYPE>> extractionFunction;
  private final Function<UNPARSED_TYPE, TYPE> parsingFunction;
  /**
   * The single request object given by the subclass. Every later page reuses it with only the next
   * token changed.
   */
  private final REQUEST request;
  private final Function<RESULT, String> getNextTokenFunction;
  /**
   * The call that getPage runs next. It starts as a plain list call with the original request and
   * is replaced after each page.
   */
  private Function<SNSConnection, RESULT> topicRetrievalFunction;


  public SNSPagingProvider(REQUEST request, BiFunction<SNSConnection, REQUEST, RESULT> clientListFunction,
                           Function<RESULT, String> getNextTokenFunction,
                           BiFunction<REQUEST, String, REQUEST> appendNextTokenFunction,
                           Supplier<RESULT> resultConstructor,
                           Function<RESULT, List<UNPARSED_TYPE>> extractionFunction,
                           Function<UNPARSED_TYPE, TYPE> parsingFunction) {
    this.request = request;
    this.topicRetrievalFunction = client -> clientListFunction.apply(client, request);
    this.clientListFunction = clientListFunction;
    this.getNextTokenFunction = getNextTokenFunction;
    this.appendNextTokenFunction = appendNextTokenFunction;
    this.resultConstructor = resultConstructor;
    this.extractionFunction = extractionFunction;
    this.parsingFunction = parsingFunction;
  }

  @Override
  public List<Result<TYPE, RequestIDAttribute>> getPage(SNSConnection snsClient) {
    // Runs the pending call. For example, if page one returns items and token T, the next call
    // sends the request with T set. If that page has no token, the third call builds an empty
    // result and returns no items.
    RESULT result = topicRetrievalFunction.apply(snsClient);
    // With a next token the following call fetches the next page; without one it yields an empty result.
    this.topicRetrievalFunction = Optional.ofNullable(getNextTokenFunction.apply(result))
        .map(token -> (Function<SNSConnection, RESULT>) client -> clientListFunction.apply(client,
                                                                                           appendNextTokenFunction.apply(request,
                                                                                                                         token)))
        .orElseGet(() -> client -> resultConstructor.get());
    // All items of one page share the request ID of the response that produced them.
    return extractionFunction.apply(result)
        .stream()
        .map(parsingFunction)
        .map(parsedValue -> org.mule.runtime.extension.api.runtime.operation.Result.<TYPE, RequestIDAttribute>builder()
            .output(parsedValue)
            .attributes(new RequestIDAttribute(result.getSdkResponseMetadata().getRequestId()))
            .mediaType(MediaType.APPLICATION_JAVA)
            .build())
        .collect(Collectors.toList());
  }

  @Override
  public Optional<Integer> getTotalResults(SNSConnection snsClient) {
    // No total is computed, so callers only see items as pages arrive.
    return Optional.empty();
  }

  @Override
  public void close(SNSConnection snsClient) throws MuleException {

  }
}
