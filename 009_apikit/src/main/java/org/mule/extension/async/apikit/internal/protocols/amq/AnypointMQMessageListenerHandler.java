/*
 * Connects an Anypoint MQ subscriber source to the AsyncAPI listener flow for one server and
 * channel. configureSourceListener sets up the subscriber with the config reference, the channel
 * as destination and the channel's bindings. The parent handler calls the overridden methods for
 * each message the source delivers: they resolve the runtime channel from the message's
 * destination, rebuild the attributes in the extension's own type and pass the payload stream
 * through.
 */
package org.mule.extension.async.apikit.internal.protocols.amq;

import amf.apicontract.client.platform.AMFElementClient;
import amf.apicontract.client.platform.model.domain.api.AsyncApi;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;

import java.io.InputStream;
import java.util.List;

import org.mule.extension.async.apikit.api.attributes.AsyncMessageAttributes;
import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.exception.AsyncApiRoutingException;
import org.mule.extension.async.apikit.internal.execution.SourceCallbackRegistry;
import org.mule.extension.async.apikit.internal.protocols.MessageListenerHandler;
import org.mule.extension.async.apikit.internal.protocols.ProtocolHandler;
import org.mule.extension.async.apikit.internal.protocols.bindings.Binding;
import org.mule.runtime.extension.api.client.source.SourceParameterizer;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class AnypointMQMessageListenerHandler extends
    MessageListenerHandler<InputStream, AnypointMQMessageAttributes> {


  /**
   * Name of the Anypoint MQ connector config that the subscriber source is bound to.
   */
  protected String configRef;

  public AnypointMQMessageListenerHandler(AsyncApi api, SourceCallbackRegistry sourceCallbackRegistry,
                                          AsyncConfig asyncConfig, AMFElementClient amfElementClient,
                                          boolean disableValidation, String serverName, String channelName,
                                          String configRef, List<Binding> asyncBindings,
                                          String defaultEncoding) {
    super(api, sourceCallbackRegistry, asyncConfig, amfElementClient, disableValidation,
          serverName, channelName, asyncBindings, defaultEncoding);
    this.configRef = configRef;
  }

  /**
   * A result without attributes fails with AsyncApiRoutingException instead of resolving to no
   * channel.
   */
  @Override
  protected String getRuntimeChannelName(Result<InputStream, AnypointMQMessageAttributes> result) {
    return result.getAttributes()
            .map(AnypointMQMessageAttributes::getDestination)
            .orElseThrow(() -> new AsyncApiRoutingException("Unable to find destination name from AnypointMQ message"));
  }

  /**
   * Name of the connector source that createSource instantiates for this handler.
   */
  @Override
  public String getSourceListenerName() {
    return "subscriber";
  }

  /**
   * The config ref and destination are set first. Every binding for the channel then applies its
   * own parameters, so a channel binding adds its destination after this one.
   */
  @Override
  public void configureSourceListener(SourceParameterizer sourceParameterizer) {
    sourceParameterizer.withConfigRef(configRef)
            .withParameter("destination", channelName);
    for (Binding asyncBinding : asyncBindings) {
      asyncBinding.applyBindings(sourceParameterizer);
    }
  }

  /**
   * The incoming attributes are the connector's class, while the returned ones are the extension's
   * own AnypointMQMessageAttributes. The channel name comes from the message's destination, not
   * from specChannel, and the protocol is the ANYPOINTMQ enum name.
   */
  @Override
  protected AsyncMessageAttributes buildResultAttributes(Result<InputStream, AnypointMQMessageAttributes> result, String specChannel) {
    final AnypointMQMessageAttributes attributes = result.getAttributes()
        .orElseThrow(() -> new AsyncApiRoutingException("Unable to get attributes from AnypointMQ message"));

    return AnypointMQMessageAttributesBuilder.builder()
            .channelName(attributes.getDestination())
            .serverName(serverName)
            .protocol(ProtocolHandler.Protocol.ANYPOINTMQ.name())
            .headers(attributes.getHeaders())
            .properties(attributes.getProperties())
            .messageId(attributes.getMessageId())
            .deliveryCount(attributes.getDeliveryCount())
            .contentType(attributes.getContentType())
            .ackToken(attributes.getAckToken())
            .build();
  }

  /**
   * The payload stream is handed on exactly as the source delivered it.
   */
  @Override
  protected InputStream buildResultOutput(Result<InputStream, AnypointMQMessageAttributes> result) {
    return result.getOutput();
  }

}
