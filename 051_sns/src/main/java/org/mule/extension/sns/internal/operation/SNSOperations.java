/*
 * Exposes Amazon SNS actions as Mule operations. Each one builds an AWS SDK request from its
 * parameters, sends it through the SNSConnection, and returns one of two things: the SDK request
 * ID as plain text, or a Result whose payload is an ARN, message ID or attribute map and whose
 * attributes hold that request ID. addPermission, confirmSubscription, removePermission,
 * setTopicAttributes and subscribe pass their topic through getTopic, which falls back to the
 * configuration's default topic. The list operations only build paging providers; those providers
 * fetch pages later with connections the runtime supplies. confirmSubscription is the only
 * operation that retries.
 */
package org.mule.extension.sns.internal.operation;

import static java.util.Optional.ofNullable;
import static java.util.function.Predicate.isEqual;
import static org.mule.runtime.api.metadata.MediaType.TEXT;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.AmazonWebServiceResult;
import com.amazonaws.ResponseMetadata;
import com.amazonaws.services.sns.model.AddPermissionRequest;
import com.amazonaws.services.sns.model.ConfirmSubscriptionRequest;
import com.amazonaws.services.sns.model.ConfirmSubscriptionResult;
import com.amazonaws.services.sns.model.CreatePlatformApplicationRequest;
import com.amazonaws.services.sns.model.CreatePlatformApplicationResult;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;
import com.amazonaws.services.sns.model.DeletePlatformApplicationRequest;
import com.amazonaws.services.sns.model.DeleteTopicRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.GetPlatformApplicationAttributesRequest;
import com.amazonaws.services.sns.model.GetPlatformApplicationAttributesResult;
import com.amazonaws.services.sns.model.GetSubscriptionAttributesRequest;
import com.amazonaws.services.sns.model.GetSubscriptionAttributesResult;
import com.amazonaws.services.sns.model.GetTopicAttributesRequest;
import com.amazonaws.services.sns.model.GetTopicAttributesResult;
import com.amazonaws.services.sns.model.InternalErrorException;
import com.amazonaws.services.sns.model.ListEndpointsByPlatformApplicationRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.MessageAttributeValue;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SetPlatformApplicationAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.mule.extension.aws.commons.internal.operation.AWSOperations;
import org.mule.extension.sns.api.attributes.RequestIDAttribute;
import org.mule.extension.sns.api.model.Endpoint;
import org.mule.extension.sns.api.model.PlatformApplication;
import org.mule.extension.sns.api.model.Subscription;
import org.mule.extension.sns.api.model.SubscriptionProtocol;
import org.mule.extension.sns.internal.config.SNSConfiguration;
import org.mule.extension.sns.internal.connection.SNSConnection;
import org.mule.extension.sns.internal.error.exception.SNSErrorType;
import org.mule.extension.sns.internal.error.provider.SNSErrorTypeProvider;
import org.mule.extension.sns.internal.exception.MissingTopicException;
import org.mule.extension.sns.internal.operation.paging.EndPointsByPlatformApplicationPagingProvider;
import org.mule.extension.sns.internal.operation.paging.PlatformApplicationsPagingProvider;
import org.mule.extension.sns.internal.operation.paging.SubscriptionsByTopicPagingProvider;
import org.mule.extension.sns.internal.operation.paging.SubscriptionsPagingProvider;
import org.mule.extension.sns.internal.operation.paging.TopicsPagingProvider;
import org.mule.extension.sns.internal.service.SNSService;
import org.mule.extension.sns.internal.service.SNSServiceImpl;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The error types described by SNSErrorTypeProvider are declared for the operations of this class.
 */
@Throws(SNSErrorTypeProvider.class)
public class SNSOperations extends AWSOperations<SNSConfiguration, SNSConnection, SNSService> {

  /**
   * Only confirmSubscription logs, and only at debug level.
   */
  private static final Logger logger = LoggerFactory.getLogger(SNSOperations.class);

  /**
   * Hands SNSServiceImpl's constructor reference to AWSOperations; when and how it is invoked is
   * decided by the base class.
   */
  public SNSOperations() {
    super(SNSServiceImpl::new);
  }

  /**
   * Returns only the request ID from the response metadata, not a Result. A null or empty topicArn
   * is replaced by the configured default topic through getTopic.
   */
  @MediaType(value = "text/plain")
  public String addPermission(@Config SNSConfiguration config, @Connection SNSConnection client, String topicArn, String label,
                              @Summary("The AWS account IDs of the users who will access the specified actions.") List<String> accountIds,
                              List<String> actionNames) {
    return client
        .addPermission(new AddPermissionRequest(getTopic(config, topicArn), label, accountIds, actionNames))
        .getSdkResponseMetadata().getRequestId();
  }

  /**
   * authenticateOnUnsubscribe is optional and goes into the request unchanged as a string, so null
   * is passed through when it is absent.
   */
  @MediaType(value = "text/plain")
  public Result<String, RequestIDAttribute> confirmSubscription(@Config SNSConfiguration config, @Connection SNSConnection client,
                                                                String topicArn, String token,
                                                                @Optional @Summary("Disallows unauthenticated unsubscribes of the subscription.") String authenticateOnUnsubscribe) {
    // The request is built once, before the loop, so getTopic runs a single time. A
    // MissingTopicException is therefore thrown before any attempt and is never retried, and every
    // attempt resends the same request object.
    final ConfirmSubscriptionRequest confirmSubscriptionRequest;
    confirmSubscriptionRequest =
        new ConfirmSubscriptionRequest(getTopic(config, topicArn), token, authenticateOnUnsubscribe);
    // null means "not confirmed yet"; the loop condition tests it, so the first successful attempt
    // ends the loop.
    Result<String, RequestIDAttribute> returnValue = null;
    // At most 5 attempts are made. Other service errors are thrown at once; remaining failures
    // retry at once with no wait. If all five attempts hit internal errors, about 25 seconds are spent sleeping,
    // since a wait also follows the last attempt.
    final int retries = 5;

    // Retry the confirmation until it succeeds or the attempts run out;
    // only internal service errors wait before the next attempt.
    for (int i = 0; i < retries && returnValue == null; i++) {
      // The index runs from 0 to 4, so the last log line of a fully failed run reads "Loop # 4".
      logger.debug("confirmSubscription Loop # {}", i);
      // The catch order matters. In the SDK, InternalErrorException is a subtype of
      // AmazonServiceException, which in turn extends AmazonClientException. Reordering the blocks
      // would rethrow internal errors instead of retrying them, or retry service errors instead of
      // rethrowing them.
      try {
        // Attempt to ConfirmSubscription with the request defined previously
        final ConfirmSubscriptionResult result = client
            .confirmSubscription(confirmSubscriptionRequest);
        // On success the payload is the subscription ARN. The two-argument getResult sets no media
        // type, unlike createPlatformEndpoint, publish and subscribe, which set TEXT.
        returnValue = getResult(result.getSubscriptionArn(), result);
      } catch (final InternalErrorException sce) {
        // Something's wrong internally to the SNS service, let's go ahead and retry
        logger.debug("Internal service error", sce);
        try {
          // Waits 5000 ms before the next attempt. With five internal errors in a row this adds up
          // to 5 × 5 s = 25 s.
          Thread.sleep(5000);
        } catch (InterruptedException e) {
          logger.debug("Was interrupted while waiting to retry.", e);
          // Restores the interrupt flag but does not leave the loop, so the remaining attempts
          // still run. Any later sleep on this still-interrupted thread throws at once, so those
          // attempts retry without waiting.
          Thread.currentThread().interrupt();
        }
      } catch (final AmazonServiceException ase) {
        logger.debug("The caller's request was correctly transmitted to the service, but the service was not able to process it",
                     ase);
        // Service-side rejections other than internal errors end the operation at once and
        // propagate unchanged.
        throw ase;
      } catch (final AmazonClientException ace) {
        // Client-side SDK failures are logged and swallowed, so the next attempt starts
        // immediately with no wait.
        logger
            .debug("Error occurred while attempting to use an AWS client from AWS SDK for Java to make service calls to Amazon Web Services",
                   ace);
      } catch (final Exception e) {
        // Any other exception is handled the same way: logged, swallowed, and retried at once.
        logger.debug("Generic exception = " + e.getMessage(), e);
      }

    }
    // Failures that exhaust the attempts end here as SNSErrorType.UNKNOWN. The exceptions from the
    // attempts were only logged at debug level and are not attached.
    if (returnValue == null) {
      throw new ModuleException("InternalErrorException while confirmSubscription", SNSErrorType.UNKNOWN);
    }
    return returnValue;
  }

  @MediaType(value = "text/plain")
  public Result<String, RequestIDAttribute> createPlatformApplication(@Config SNSConfiguration config,
                                                                      @Connection SNSConnection client,
                                                                      @Summary("Application name to be created") String name,
                                                                      @Summary("Platform in which the application will be created") String platform,
                                                                      @Optional @NullSafe Map<String, String> attributes) {
    // The payload is the new application's ARN, and the Result carries no media type.
    CreatePlatformApplicationResult result = client.createPlatformApplication(new CreatePlatformApplicationRequest()
        .withName(name)
        .withPlatform(platform)
        .withAttributes(attributes));
    return getResult(result.getPlatformApplicationArn(), result);
  }

  @MediaType(value = "text/plain")
  public Result<String, RequestIDAttribute> createPlatformEndpoint(@Config SNSConfiguration config,
                                                                   @Connection SNSConnection client,
                                                                   @Summary("PlatformApplicationArn which is used to create an endpoint.") String platformApplicationArn,
                                                                   @Summary("Unique identifier created by the notification service for an app on a device.") String token,
                                                                   @Summary("Arbitrary user data to associate with the endpoint.") String customUserData,
                                                                   @Optional @NullSafe Map<String, String> attributes) {
    // Builder calls all set fields on the same request object, so their order here has no effect
    // on what is sent.
    CreatePlatformEndpointResult result = client
        .createPlatformEndpoint(new CreatePlatformEndpointRequest()
            .withAttributes(attributes)
            .withToken(token)
            .withCustomUserData(customUserData)
            .withPlatformApplicationArn(platformApplicationArn));
    // The endpoint ARN is returned with an explicit TEXT media type.
    return getResult(result.getEndpointArn(), result, TEXT);
  }

  @MediaType(value = "text/plain")
  public Result<String, RequestIDAttribute> createTopic(@Config SNSConfiguration config, @Connection SNSConnection client,
                                                        String topicName) {
    // A topic name goes straight into the request. There is no ARN yet, so getTopic and the
    // default topic play no part here.
    CreateTopicResult result = client.createTopic(new CreateTopicRequest(topicName));
    return getResult(result.getTopicArn(), result);
  }

  @MediaType(value = "text/plain")
  public String deleteEndpoint(@Config SNSConfiguration config, @Connection SNSConnection client,
                               String endpointArn) {
    // The response carries no payload of interest, so only its request ID is returned.
    return client.deleteEndpoint(new DeleteEndpointRequest()
        .withEndpointArn(endpointArn)).getSdkResponseMetadata().getRequestId();
  }

  @MediaType(value = "text/plain")
  public String deletePlatformApplication(@Config SNSConfiguration config, @Connection SNSConnection client,
                                          String platformApplicationArn) {
    // Same pattern as deleteEndpoint: only the request ID comes back.
    return client.deletePlatformApplication(new DeletePlatformApplicationRequest()
        .withPlatformApplicationArn(platformApplicationArn))
        .getSdkResponseMetadata().getRequestId();
  }

  /**
   * Returns nothing. topicArn is used as given, without the getTopic fallback, so a null or empty
   * value is sent to the service unchanged.
   */
  public void deleteTopic(@Config SNSConfiguration config, @Connection SNSConnection client,
                          String topicArn) {
    DeleteTopicRequest deleteTopicRequest = new DeleteTopicRequest(topicArn);
    client.deleteTopic(deleteTopicRequest);
  }

  public Result<Map<String, String>, RequestIDAttribute> getEndpointAttributes(@Config SNSConfiguration config,
                                                                               @Connection SNSConnection client,
                                                                               String endpointArn) {
    GetEndpointAttributesResult attributesResult = client
        .getEndpointAttributes(new GetEndpointAttributesRequest().withEndpointArn(endpointArn));
    // The attributes are copied into a new HashMap, so the payload is a separate map rather than
    // the one held by the SDK result object.
    return getResult((new HashMap<>(attributesResult.getAttributes())), attributesResult);
  }

  public Result<Map<String, String>, RequestIDAttribute> getPlatformApplicationAttributes(@Config SNSConfiguration config,
                                                                                          @Connection SNSConnection client,
                                                                                          String platformApplicationArn) {
    GetPlatformApplicationAttributesResult platformApplicationAttributes =
        client.getPlatformApplicationAttributes(new GetPlatformApplicationAttributesRequest()
            .withPlatformApplicationArn(platformApplicationArn));
    // Uses the same copy-into-HashMap step as getEndpointAttributes.
    return getResult((new HashMap<>(platformApplicationAttributes.getAttributes())), platformApplicationAttributes);
  }

  public Result<Map<String, String>, RequestIDAttribute> getSubscriptionAttributes(@Config SNSConfiguration config,
                                                                                   @Connection SNSConnection client,
                                                                                   String subscriptionArn) {
    GetSubscriptionAttributesResult result = client
        .getSubscriptionAttributes(new GetSubscriptionAttributesRequest(subscriptionArn));
    // The subscription ARN is used as given, and the attribute map is copied before being
    // returned.
    return getResult((new HashMap<>(result.getAttributes())), result);
  }

  public Result<Map<String, String>, RequestIDAttribute> getTopicAttributes(@Config SNSConfiguration config,
                                                                            @Connection SNSConnection client,
                                                                            String topicArn) {
    // topicArn bypasses getTopic here, so the configured default topic does not apply to this
    // read.
    GetTopicAttributesResult topicAttributes = client.getTopicAttributes(new GetTopicAttributesRequest(topicArn));
    return getResult((new HashMap<>(topicAttributes.getAttributes())), topicAttributes);
  }

  public PagingProvider<SNSConnection, Result<Endpoint, RequestIDAttribute>> listEndpointsByPlatformApplication(
                                                                                                                String arn) {
    // Only the request is built now, holding the ARN. The provider receives connections from the
    // runtime when pages are requested, which is why this method takes no config or connection.
    return new EndPointsByPlatformApplicationPagingProvider(new ListEndpointsByPlatformApplicationRequest()
        .withPlatformApplicationArn(arn));
  }

  public PagingProvider<SNSConnection, Result<PlatformApplication, RequestIDAttribute>> listPlatformApplications() {
    // Has no filter parameter; all paging work happens inside the provider.
    return new PlatformApplicationsPagingProvider();
  }

  public PagingProvider<SNSConnection, Result<Subscription, RequestIDAttribute>> listSubscriptions() {
    // Lists subscriptions across all topics; listSubscriptionsByTopic narrows the same item type
    // to one topic.
    return new SubscriptionsPagingProvider();
  }

  public PagingProvider<SNSConnection, Result<Subscription, RequestIDAttribute>> listSubscriptionsByTopic(
                                                                                                          String arn) {
    // The topic ARN is fixed in the request at creation time, and getTopic is not applied to it.
    return new SubscriptionsByTopicPagingProvider(new ListSubscriptionsByTopicRequest(arn));
  }

  public PagingProvider<SNSConnection, Result<String, RequestIDAttribute>> listTopics() {
    // Items are plain strings rather than model objects, unlike the other list operations.
    return new TopicsPagingProvider();
  }

  /**
   * topicArn is not resolved through getTopic, so no default topic applies. targetArn is passed
   * alongside it, and both go to the service as given.
   */
  @MediaType(value = "text/plain")
  public Result<String, RequestIDAttribute> publish(@Config SNSConfiguration config, @Connection SNSConnection client,
                                                    String topicArn, @Content(primary = true) String message,
                                                    @Optional @Summary("Subject line when the message is delivered to email endpoints.") String subject,
                                                    @Optional @Summary("Message structure that will be different for each protocol") String messageStructure,
                                                    @Optional String targetArn,
                                                    @Optional @NullSafe @Content Map<String, Object> messageAttributes) {
    // messageAttributes is @NullSafe, so when it is absent the stream runs over an empty map. Each
    // value gets a data type from getDataType and its toString form, or null when the value is
    // null. For example, {"count": 3, "flag": true} becomes count as Number "3" and flag as String
    // "true". Keys come from a Map, so toMap never meets duplicate keys.
    PublishResult result = client.publish(new PublishRequest()
        .withTopicArn(topicArn)
        .withMessage(message)
        .withSubject(subject)
        .withMessageStructure(messageStructure)
        .withTargetArn(targetArn)
        .withMessageAttributes(messageAttributes.entrySet().stream()
            .collect(Collectors.toMap(Entry::getKey,
                                      entry -> new MessageAttributeValue()
                                          .withDataType(getDataType(entry))
                                          .withStringValue(ofNullable(entry.getValue())
                                              .map(Object::toString)
                                              .orElse(null))))));
    // The payload is the message ID from the service, tagged as TEXT.
    return getResult(result.getMessageId(), result, TEXT);
  }

  @MediaType(value = "text/plain")
  public String removePermission(@Config SNSConfiguration config, @Connection SNSConnection client,
                                 String topicArn, String label) {
    // Uses the connection's overload that takes the topic and label directly, with the topic
    // resolved through getTopic.
    return client.removePermission(getTopic(config, topicArn), label)
        .getSdkResponseMetadata().getRequestId();
  }

  @MediaType(value = "text/plain")
  public String setEndpointAttributes(@Config SNSConfiguration config, @Connection SNSConnection client,
                                      @Content Endpoint endpoint) {
    // Both the ARN and the attributes are read from the Endpoint content object, so that object
    // alone decides which endpoint is changed.
    return client.setEndpointAttributes(new SetEndpointAttributesRequest()
        .withAttributes(endpoint.getAttributes())
        .withEndpointArn(endpoint.getEndpointArn()))
        .getSdkResponseMetadata().getRequestId();
  }

  @MediaType(value = "text/plain")
  public String setPlatformApplicationAttributes(@Config SNSConfiguration config, @Connection SNSConnection client,
                                                 @Content PlatformApplication platformApplicationAttributes) {
    // As in setEndpointAttributes, the target ARN comes from the content object rather than from a
    // separate parameter.
    return client.setPlatformApplicationAttributes(new SetPlatformApplicationAttributesRequest()
        .withAttributes(platformApplicationAttributes.getAttributes())
        .withPlatformApplicationArn(platformApplicationAttributes.getPlatformApplicationArn()))
        .getSdkResponseMetadata().getRequestId();
  }

  @MediaType(value = "text/plain")
  public String setSubscriptionAttributes(@Config SNSConfiguration config, @Connection SNSConnection client,
                                          String subscriptionArn,
                                          String attributeName,
                                          String attributeValue) {
    // Sets one attribute per call. The subscription ARN is used as given.
    return client.setSubscriptionAttributes(subscriptionArn, attributeName, attributeValue)
        .getSdkResponseMetadata().getRequestId();
  }

  @MediaType(value = "text/plain")
  public String setTopicAttributes(@Config SNSConfiguration config, @Connection SNSConnection client, String topicArn,
                                   String attributeName,
                                   @Optional String attributeValue) {
    // attributeValue is optional, so null may reach the service. The topic goes through getTopic
    // and may fall back to the default topic.
    return client.setTopicAttributes(getTopic(config, topicArn), attributeName, attributeValue)
        .getSdkResponseMetadata().getRequestId();
  }

  @MediaType(value = "text/plain")
  public Result<String, RequestIDAttribute> subscribe(@Config SNSConfiguration config, @Connection SNSConnection client,
                                                      String topicArn,
                                                      SubscriptionProtocol protocol,
                                                      @Summary("The endpoint that you want to receive notifications.") String endpoint) {
    // Converts the enum constant's name to the wire form by turning underscores into hyphens and
    // lowercasing; a name such as EMAIL_JSON would become "email-json".
    SubscribeResult result = client.subscribe(getTopic(config, topicArn),
                                              protocol.name().replace("_", "-").toLowerCase(),
                                              endpoint);
    return getResult(result.getSubscriptionArn(), result, TEXT);
  }

  @MediaType(value = "text/plain")
  public String unsubscribe(@Config SNSConfiguration config, @Connection SNSConnection client,
                            String subscriptionArn) {
    // Only the request ID is returned, so callers cannot tell from the payload which subscription
    // was removed.
    return client.unsubscribe(new UnsubscribeRequest(subscriptionArn))
        .getSdkResponseMetadata().getRequestId();
  }

  /**
   * Resolves the topic as follows. null or "" is replaced by the configured default, which is read
   * lazily and only in that case. If the default is also null, MissingTopicException is thrown.
   * For example, "" with a default of "arn:x" yields "arn:x". A non-empty value such as " " is
   * kept unchanged, because only an exact "" is treated as missing.
   */
  private String getTopic(SNSConfiguration config, String topic) {
    return ofNullable(ofNullable(topic)
        .filter(isEqual("").negate())
        .orElseGet(config::getDefaultTopicArn))
            .orElseThrow(MissingTopicException::new);
  }

  /**
   * Maps an attribute value's Java type to the SNS data type name. String becomes "String" and any
   * Number becomes "Number". Everything else becomes "String", including a null value, which fails
   * both instanceof checks.
   */
  private String getDataType(Entry<String, Object> entry) {
    if (entry.getValue() instanceof String) {
      return "String";
    } else if (entry.getValue() instanceof Number) {
      return "Number";
    }
    return "String";
  }

  /**
   * Shorthand that passes a null media type, so Results built this way do not set a media type of
   * their own.
   */
  private <T> Result<T, RequestIDAttribute> getResult(T payload,
                                                      AmazonWebServiceResult<ResponseMetadata> amazonWebServiceResult) {
    return getResult(payload, amazonWebServiceResult, null);
  }

  private <T> Result<T, RequestIDAttribute> getResult(T payload,
                                                      AmazonWebServiceResult<ResponseMetadata> amazonWebServiceResult,
                                                      org.mule.runtime.api.metadata.MediaType mediaType) {
    // Every Result built here carries the SDK's request ID in a RequestIDAttribute, whatever the
    // payload type.
    return Result.<T, RequestIDAttribute>builder()
        .mediaType(mediaType)
        .output(payload)
        .attributes(new RequestIDAttribute(amazonWebServiceResult.getSdkResponseMetadata().getRequestId()))
        .build();
  }
}
