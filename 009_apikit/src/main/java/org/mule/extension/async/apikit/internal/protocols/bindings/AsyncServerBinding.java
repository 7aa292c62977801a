/*
 * Wraps an AMF server binding in a Binding so its settings can later be applied to a
 * Parameterizer. Unlike the other binding base types this class is concrete, and the Kafka and
 * Solace wrappers it returns extend it. BindingsHandler keys each result by server name.
 */
package org.mule.extension.async.apikit.internal.protocols.bindings;

import amf.apicontract.client.platform.model.domain.bindings.ServerBinding;
import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaServerBinding;
import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceServerBinding;

import org.mule.extension.async.apikit.internal.exception.AsyncApiUnsupportedBindingException;
import org.mule.extension.async.apikit.internal.protocols.kafka.KafkaAsyncServerBinding;
import org.mule.extension.async.apikit.internal.protocols.solace.bindings.SolaceAsyncServerBinding;

public class AsyncServerBinding implements Binding {

  /**
   * Any other server binding type throws AsyncApiUnsupportedBindingException with its simple class
   * name. A null argument throws NullPointerException at getClass().
   */
  public static AsyncServerBinding fromServerBinding(ServerBinding serverBinding) {
    if (serverBinding instanceof KafkaServerBinding) {
      return new KafkaAsyncServerBinding((KafkaServerBinding) serverBinding);
    } else if (serverBinding instanceof SolaceServerBinding) {
      return new SolaceAsyncServerBinding((SolaceServerBinding) serverBinding);
    } else {
      throw new AsyncApiUnsupportedBindingException("Unsupported server binding type: {}",
                                                    serverBinding.getClass().getSimpleName());
    }
  }
}
