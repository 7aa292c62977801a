/*
 * Turns a parsed AsyncAPI model into an AsyncBindingContext when it is constructed, first building
 * channel bindings and then message bindings. Both passes walk every endpoint and key the results
 * by the endpoint path, so a later binding for the same path replaces an earlier one. Only
 * Anypoint MQ channel bindings and Anypoint MQ or Kafka message bindings are kept. An unsupported
 * message binding, or an operation without a message, aborts construction with an
 * AsyncApiModuleException after logging an error.
 */
package org.mule.extension.async.apikit.internal.bindings.factory;

import amf.apicontract.client.platform.model.domain.Message;
import amf.apicontract.client.platform.model.domain.Operation;
import amf.apicontract.client.platform.model.domain.api.AsyncApi;
import amf.apicontract.client.platform.model.domain.bindings.ChannelBinding;
import amf.apicontract.client.platform.model.domain.bindings.MessageBinding;
import amf.apicontract.client.platform.model.domain.bindings.anypointmq.AnypointMQChannelBinding;
import amf.apicontract.client.platform.model.domain.bindings.anypointmq.AnypointMQMessageBinding;
import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaMessageBinding;

import java.util.List;

import org.mule.extension.async.apikit.internal.bindings.AsyncBindingContext;
import org.mule.extension.async.apikit.internal.bindings.channel.AsyncChannelBinding;
import org.mule.extension.async.apikit.internal.bindings.channel.anypointmq.AnypointMQAsyncChannelBinding;
import org.mule.extension.async.apikit.internal.bindings.message.AsyncMessageBinding;
import org.mule.extension.async.apikit.internal.bindings.message.anypointmq.AnypointMQAsyncMessageBinding;
import org.mule.extension.async.apikit.internal.bindings.message.kafka.KafkaAsyncMessageBinding;
import org.mule.extension.async.apikit.internal.bindings.utils.BindingUtils;
import org.mule.extension.async.apikit.internal.exception.AsyncApiModuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BindingsFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(BindingsFactory.class);

  private final AsyncBindingContext asyncBindingContext = new AsyncBindingContext();

  public BindingsFactory(AsyncApi api) {
    buildChannelBindings(api);
    buildMessageBindings(api);
  }

  private void buildChannelBindings(AsyncApi api) {
    LOGGER.info("Building Channel bindings");

    // Endpoints with null or empty bindings are skipped; other channel binding types in a list are
    // silently ignored.
    api.endPoints().forEach(endPoint -> {
      if (endPoint.bindings() != null && !endPoint.bindings().bindings().isEmpty()) {
        List<ChannelBinding> channelBindings = endPoint.bindings().bindings();

        for (ChannelBinding channelBinding : channelBindings) {
          if (channelBinding instanceof AnypointMQChannelBinding) {
            AsyncChannelBinding asyncChannelBinding = new AnypointMQAsyncChannelBinding((AnypointMQChannelBinding) channelBinding);
            // The same path and binding are put once per operation, so the map ends the same as
            // with one put, but an endpoint that has no operations gets no channel entry.
            endPoint.operations().forEach(operation -> {
              asyncBindingContext.getChannelBindings().put(endPoint.path().value(), asyncChannelBinding);
            });
          }
        }
      }
    });
  }

  private void buildMessageBindings(AsyncApi api) {
    LOGGER.info("Building Message bindings");

    api.endPoints().forEach(endPoint -> {
      if (!endPoint.operations().isEmpty()) {
        List<Operation> operations = endPoint.operations();

        for (Operation operation : operations) {
          Object message;
          // A publish operation takes its message from the request and any other operation from
          // the response.
          if (BindingUtils.isPublishOperation(operation)) {
            message = operation.request();
          } else {
            message = operation.response();
          }

          // A message whose bindings are null or empty adds nothing, but a missing message is
          // treated as an error.
          if (message != null) {
            if (((Message) message).bindings() != null && !((Message) message).bindings().bindings().isEmpty()) {
              ((Message) message).bindings().bindings().forEach(messageBinding -> {
                AsyncMessageBinding asyncMessageBinding = getAsyncMessageBinding(messageBinding);

                // Bindings from publish operations are stored in the subscribe map, and bindings
                // from all other operations go to the publish map.
                if (asyncMessageBinding != null && BindingUtils.isPublishOperation(operation)) {
                  asyncBindingContext.getSubscribeMessageBindings().put(endPoint.path().value(), asyncMessageBinding);
                } else if (asyncMessageBinding != null && !BindingUtils.isPublishOperation(operation)) {
                  asyncBindingContext.getPublishMessageBindings().put(endPoint.path().value(), asyncMessageBinding);
                } else {
                  LOGGER.error(
                               "Message binding type is unsupported for binding '{}' within operation '{}' {}",
                               messageBinding.id(),
                               operation.name().value(),
                               operation.method().value());
                  // The throw escapes the forEach and the constructor, so no factory or partial
                  // context is returned.
                  throw new AsyncApiModuleException(
                                                    "Message binding type is unsupported for binding '{}' within operation '{}' {}",
                                                    messageBinding.id(),
                                                    operation.name().value(),
                                                    operation.method().value());
                }
              });
            }
          } else {
            LOGGER.error("Operation type for channelName '{}' not found", operation.name().value());
            throw new AsyncApiModuleException("Operation type for channelName '{}' not found",
                                              operation.name().value());
          }
        }
      }
    });
  }

  /**
   * Returns null for any binding type other than Anypoint MQ and Kafka, and the caller treats that
   * null as unsupported.
   */
  private static AsyncMessageBinding getAsyncMessageBinding(MessageBinding messageBinding) {
    AsyncMessageBinding asyncMessageBinding = null;
    if (messageBinding instanceof AnypointMQMessageBinding) {
      asyncMessageBinding = new AnypointMQAsyncMessageBinding((AnypointMQMessageBinding) messageBinding);
    } else if (messageBinding instanceof KafkaMessageBinding) {
      asyncMessageBinding = new KafkaAsyncMessageBinding((KafkaMessageBinding) messageBinding);
    }

    return asyncMessageBinding;
  }

  public AsyncBindingContext getAsyncBindingContext() {
    return asyncBindingContext;
  }

}
