/*
 * Bridges a Solace queue listener source to the async API routing in the parent handler. It
 * configures the connector source with the server's config reference, the channel as its address,
 * and any channel bindings. For each received message it turns the connector result into
 * SolaceMessageAttributes and an InputStream payload. Routing uses the configured channel, while
 * the attributes report the destination read from the message.
 */
package org.mule.extension.async.apikit.internal.protocols.solace;

import amf.apicontract.client.platform.AMFElementClient;
import amf.apicontract.client.platform.model.domain.api.AsyncApi;

import com.solace.connector.mulesoft.api.param.SolaceMessageProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import org.mule.extension.async.apikit.api.attributes.AsyncMessageAttributes;
import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.exception.AsyncApiModuleException;
import org.mule.extension.async.apikit.internal.exception.AsyncApiRoutingException;
import org.mule.extension.async.apikit.internal.execution.SourceCallbackRegistry;
import org.mule.extension.async.apikit.internal.parser.AsyncApiUtils;
import org.mule.extension.async.apikit.internal.protocols.MessageListenerHandler;
import org.mule.extension.async.apikit.internal.protocols.ProtocolHandler;
import org.mule.extension.async.apikit.internal.protocols.bindings.Binding;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.extension.api.client.source.SourceParameterizer;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolaceMessageListenerHandler extends MessageListenerHandler<Object, SolaceMessageProperties> {

  private static final Logger log = LoggerFactory.getLogger(SolaceMessageListenerHandler.class);

  /**
   * Connector config reference from the matching SolaceConfig; null when that entry sets none.
   */
  protected String configRef;

  public SolaceMessageListenerHandler(AsyncApi api, SourceCallbackRegistry sourceCallbackRegistry,
                                      AsyncConfig asyncConfig, AMFElementClient amfElementClient,
                                      String serverKey, boolean disableValidation, String channelName, String configRef,
                                      List<Binding> asyncBindings, String defaultEncoding) {
    super(api, sourceCallbackRegistry, asyncConfig, amfElementClient, disableValidation,
          serverKey, channelName, asyncBindings, defaultEncoding);
    this.configRef = configRef;
  }

  /**
   * Ignores the message and returns the channel this handler was built for, so the same channel is
   * reported for every message.
   */
  @Override
  protected String getRuntimeChannelName(Result<Object, SolaceMessageProperties> result) {
    return channelName;
  }

  /**
   * Name of the connector source; the protocol handler passes it to createSource.
   */
  @Override
  public String getSourceListenerName() {
    return "queue-listener";
  }

  @Override
  public void configureSourceListener(SourceParameterizer sourceParameterizer) {
    // The spec channel name goes in as the source's address parameter. Bindings are applied only
    // after the config reference and address are set.
    sourceParameterizer.withConfigRef(configRef).withParameter("address", channelName);
    asyncBindings
        .forEach(asyncBinding -> asyncBinding.applyBindings(sourceParameterizer));
  }

  @Override
  protected AsyncMessageAttributes buildResultAttributes(Result<Object, SolaceMessageProperties> result, String specChannel) {
    // A result without attributes cannot be mapped, so it fails with AsyncApiRoutingException
    // instead of yielding empty attributes.
    SolaceMessageProperties attributes = result.getAttributes()
        .orElseThrow(() -> new AsyncApiRoutingException("Unable to get attributes from Solace message"));
    // channelName here is the message's destination, which can differ from the configured channel
    // that getRuntimeChannelName returns.
    return SolaceMessageAttributesBuilder.builder().channelName(attributes.getDestination()).serverName(serverName)
        .protocol(ProtocolHandler.Protocol.SOLACE.name())
        .discardIndication(attributes.isDiscardIndication())
        .isElidingEligible(attributes.isElidingEligible())
        .isRedelivered(attributes.isRedelivered())
        .priority(attributes.getPriority())
        .isDMQEligible(attributes.isDMQEligible())
        .receiveTimestamp(attributes.getReceiveTimestamp())
        .timeToLive(attributes.getTimeToLive())
        .contentType(attributes.getContentType())
        .deliveryMode(attributes.getDeliveryMode())
        .endpointType(attributes.getEndpointType())
        .messageReferenceId(attributes.getMessageReferenceId())
        .isReply(attributes.isReply())
        .build();
  }

  @Override
  protected InputStream buildResultOutput(Result<Object, SolaceMessageProperties> result) {
    // Media type and charset are resolved up front, falling back to defaultEncoding, though the
    // charset is used only for String payloads.
    MediaType mediaType = AsyncApiUtils.getResolvedMediaType(api, result.getMediaType(), defaultEncoding);
    String charSet = AsyncApiUtils.getCharSet(Optional.of(mediaType), defaultEncoding);

    // Starts empty, so a payload that is neither a stream nor a String, including a null output,
    // yields an empty stream.
    byte[] bytes = {};
    try {
      // A stream is returned unchanged and unread.
      if (result.getOutput() instanceof InputStream) {
        return (InputStream) result.getOutput();
      } else if (result.getOutput() instanceof String) {
        // Example: "héllo" with a UTF-8 charset gives six bytes. An unknown charset name makes
        // getBytes throw, which the catch below handles.
        bytes = (((String) result.getOutput()).getBytes(charSet));
      }
    } catch (Exception e) {
      // The correlation id comes from the message attributes or, when they are absent, from an
      // empty properties object, so building the log line does not fail on a missing value.
      log.error("Failure while creating result output for {}, correlation id -> {}",
                ProtocolHandler.Protocol.SOLACE.name(),
                result.getAttributes().orElse(new SolaceMessageProperties()).getCorrelationId());
      throw new AsyncApiModuleException("Failure while creating result output", e);
    }

    return new ByteArrayInputStream(bytes);
  }
}
