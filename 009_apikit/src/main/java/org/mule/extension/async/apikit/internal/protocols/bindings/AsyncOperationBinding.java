/*
 * Turns an AMF operation binding into a protocol-specific Binding, using the operation direction
 * only where the protocol needs it. Kafka bindings ignore the direction. Solace bindings get
 * either a publish or a subscribe wrapper, depending on which direction the API declared for the
 * operation.
 */
package org.mule.extension.async.apikit.internal.protocols.bindings;

import amf.apicontract.client.platform.model.domain.bindings.OperationBinding;
import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaOperationBinding;
import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceOperationBinding;

import org.mule.extension.async.apikit.internal.exception.AsyncApiUnsupportedBindingException;
import org.mule.extension.async.apikit.internal.protocols.kafka.KafkaAsyncOperationBinding;
import org.mule.extension.async.apikit.internal.protocols.solace.bindings.SolaceAsyncPublishOperationBinding;
import org.mule.extension.async.apikit.internal.protocols.solace.bindings.SolaceAsyncSubscribeOperationBinding;
import org.mule.extension.async.apikit.internal.validation.AsyncOperation;

public abstract class AsyncOperationBinding implements Binding {

  public static AsyncOperationBinding fromOperationBinding(OperationBinding operationBinding, AsyncOperation asyncOperation) {
    if (operationBinding instanceof KafkaOperationBinding) {
      return new KafkaAsyncOperationBinding((KafkaOperationBinding) operationBinding);
    } else if (operationBinding instanceof SolaceOperationBinding) {
      // Direction is inverted here: an operation the API declares as PUBLISH is one the
      // application subscribes to, so it gets the subscribe wrapper, and SUBSCRIBE gets the
      // publish wrapper.
      if (asyncOperation.equals(AsyncOperation.PUBLISH)) {
        return new SolaceAsyncSubscribeOperationBinding((SolaceOperationBinding) operationBinding);
      } else if (asyncOperation.equals(AsyncOperation.SUBSCRIBE)) {
        return new SolaceAsyncPublishOperationBinding((SolaceOperationBinding) operationBinding);
      }
    }

    // Reached by unsupported binding types and also by a Solace binding whose operation is neither
    // PUBLISH nor SUBSCRIBE. A null operation paired with a Solace binding throws
    // NullPointerException at equals before reaching this point.
    throw new AsyncApiUnsupportedBindingException("Unsupported operation binding type: {}",
                                                  operationBinding.getClass().getSimpleName());
  }
}
