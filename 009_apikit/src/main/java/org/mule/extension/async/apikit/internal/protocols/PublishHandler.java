package org.mule.extension.async.apikit.internal.protocols;

import java.io.InputStream;
import java.util.List;
import java.util.function.Consumer;

import org.mule.extension.async.apikit.api.PublishResponse;
import org.mule.extension.async.apikit.internal.operations.PublishParameters;
import org.mule.extension.async.apikit.internal.protocols.bindings.Binding;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.client.OperationParameterizer;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Represents a publish operation on a protocol.
 *
 * @param <T> the output type of the raw publish result
 * @param <A> the attributes type of the raw publish result
 */
public interface PublishHandler<T, A> {

  /**
   * Name of the protocol extension operation that performs the publish.
   */
  String getPublishOperationName();

  /**
   * The returned consumer fills that operation's parameters from the publish parameters, the
   * payload and the bindings.
   */
  Consumer<OperationParameterizer> configurePublishOperationFor(PublishParameters publishParameters,
                                                                TypedValue<InputStream> targetValue,
                                                                List<Binding> asyncBindings);

  /**
   * Maps the raw protocol result to a PublishResponse carrying no attributes.
   */
  Result<PublishResponse, Void> handleResult(Result<T, A> getRawResult);

}
