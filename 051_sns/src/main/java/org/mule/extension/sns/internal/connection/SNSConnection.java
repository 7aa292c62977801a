/*
 * Wraps an SNS client pair and passes each topic, subscription, platform application, endpoint,
 * permission and publish operation to the client from getAwsClient(), returning its result
 * unchanged. Besides the inherited clients, the only state is testTopicArn, and setTestTopicArn
 * must fill it before validate can succeed. validate checks connectivity by fetching that topic's
 * attributes and reports failures as AWSConnectionException. The forwarding methods catch nothing,
 * so any exception the SDK throws reaches the caller as is.
 */
package org.mule.extension.sns.internal.connection;

import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSAsync;
import com.amazonaws.services.sns.model.AddPermissionRequest;
import com.amazonaws.services.sns.model.AddPermissionResult;
import com.amazonaws.services.sns.model.AmazonSNSException;
import com.amazonaws.services.sns.model.ConfirmSubscriptionRequest;
import com.amazonaws.services.sns.model.ConfirmSubscriptionResult;
import com.amazonaws.services.sns.model.CreatePlatformApplicationRequest;
import com.amazonaws.services.sns.model.CreatePlatformApplicationResult;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;
import com.amazonaws.services.sns.model.DeleteEndpointResult;
import com.amazonaws.services.sns.model.DeletePlatformApplicationRequest;
import com.amazonaws.services.sns.model.DeletePlatformApplicationResult;
import com.amazonaws.services.sns.model.DeleteTopicRequest;
import com.amazonaws.services.sns.model.DeleteTopicResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.GetPlatformApplicationAttributesRequest;
import com.amazonaws.services.sns.model.GetPlatformApplicationAttributesResult;
import com.amazonaws.services.sns.model.GetSubscriptionAttributesRequest;
import com.amazonaws.services.sns.model.GetSubscriptionAttributesResult;
import com.amazonaws.services.sns.model.GetTopicAttributesRequest;
import com.amazonaws.services.sns.model.GetTopicAttributesResult;
import com.amazonaws.services.sns.model.ListEndpointsByPlatformApplicationRequest;
import com.amazonaws.services.sns.model.ListEndpointsByPlatformApplicationResult;
import com.amazonaws.services.sns.model.ListPlatformApplicationsRequest;
import com.amazonaws.services.sns.model.ListPlatformApplicationsResult;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;
import com.amazonaws.services.sns.model.ListSubscriptionsRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsResult;
import com.amazonaws.services.sns.model.ListTopicsRequest;
import com.amazonaws.services.sns.model.ListTopicsResult;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;
import com.amazonaws.services.sns.model.RemovePermissionResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SetEndpointAttributesResult;
import com.amazonaws.services.sns.model.SetPlatformApplicationAttributesRequest;
import com.amazonaws.services.sns.model.SetPlatformApplicationAttributesResult;
import com.amazonaws.services.sns.model.SetSubscriptionAttributesResult;
import com.amazonaws.services.sns.model.SetTopicAttributesResult;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.amazonaws.services.sns.model.UnsubscribeResult;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.exception.AWSConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SNSConnection extends AWSConnection<AmazonSNS, AmazonSNSAsync> {

  private static final Logger logger = LoggerFactory.getLogger(SNSConnection.class);

  /**
   * Topic ARN looked up by validate; it stays null until setTestTopicArn is called, and a null or
   * empty value makes validate fail without contacting the service.
   */
  private String testTopicArn;

  /**
   * Hands both the synchronous and asynchronous clients to the superclass; the methods below read
   * only getAwsClient().
   */
  public SNSConnection(AmazonSNS client, AmazonSNSAsync asyncClient) {
    super(client, asyncClient);
  }

  /**
   * The value is read only when validate runs, so it can be set or replaced at any time before
   * that.
   */
  public void setTestTopicArn(String testTopicArn) {
    this.testTopicArn = testTopicArn;
  }

  /**
   * Returns normally once the topic lookup succeeds; the attributes are discarded because only
   * whether the call throws matters.
   */
  public void validate() throws AWSConnectionException {
    try {
      // Checks for both null and empty before any network call, so a missing ARN gets its own
      // message rather than a service error.
      if (testTopicArn == null || testTopicArn.isEmpty()) {
        throw new AWSConnectionException("Specify the ARN of the topic to test connectivity.\"\n ");
      } else {
        // Uses the SDK's String overload, which builds the GetTopicAttributesRequest from the ARN.
        this.getAwsClient().getTopicAttributes(this.testTopicArn);
      }
    } catch (AmazonSNSException e) {
      throw new AWSConnectionException("Invalid Topic Arn or Topic belongs to different region than mentioned in Region Endpoint attribute.\n ", e);
    }
  }

  /**
   * Returns one page of endpoints; the request's next token selects the page, and callers must
   * repeat the call with the token from each result until none is returned.
   */
  public ListEndpointsByPlatformApplicationResult listEndpointsByPlatformApplication(ListEndpointsByPlatformApplicationRequest listEndpointsByPlatformApplicationRequest) {
    return this.getAwsClient().listEndpointsByPlatformApplication(listEndpointsByPlatformApplicationRequest);
  }

  public ListPlatformApplicationsResult listPlatformApplications(ListPlatformApplicationsRequest listPlatformApplicationsRequest) {
    return this.getAwsClient().listPlatformApplications(listPlatformApplicationsRequest);
  }

  public ListSubscriptionsByTopicResult listSubscriptionsByTopic(ListSubscriptionsByTopicRequest listSubscriptionsByTopicRequest) {
    return this.getAwsClient().listSubscriptionsByTopic(listSubscriptionsByTopicRequest);
  }

  /**
   * Like the other list methods, this returns a single page and leaves following the next token to
   * the caller.
   */
  public ListSubscriptionsResult listSubscriptions(ListSubscriptionsRequest listSubscriptionsRequest) {
    return this.getAwsClient().listSubscriptions(listSubscriptionsRequest);
  }

  public ListTopicsResult listTopics(ListTopicsRequest listTopicsRequest) {
    return this.getAwsClient().listTopics(listTopicsRequest);
  }

  /**
   * The caller must fill in the request completely; nothing is defaulted or checked here.
   */
  public AddPermissionResult addPermission(AddPermissionRequest addPermissionRequest) {
    return this.getAwsClient().addPermission(addPermissionRequest);
  }

  public ConfirmSubscriptionResult confirmSubscription(ConfirmSubscriptionRequest confirmSubscriptionRequest) {
    return this.getAwsClient().confirmSubscription(confirmSubscriptionRequest);
  }

  public CreatePlatformApplicationResult createPlatformApplication(CreatePlatformApplicationRequest createPlatformApplicationRequest) {
    return this.getAwsClient().createPlatformApplication(createPlatformApplicationRequest);
  }

  /**
   * The new endpoint's ARN comes back in the result; nothing is cached on this connection.
   */
  public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest createPlatformEndpointRequest) {
    return this.getAwsClient().createPlatformEndpoint(createPlatformEndpointRequest);
  }

  public CreateTopicResult createTopic(CreateTopicRequest createTopicRequest) {
    return this.getAwsClient().createTopic(createTopicRequest);
  }

  public DeleteEndpointResult deleteEndpoint(DeleteEndpointRequest deleteEndpointRequest) {
    return this.getAwsClient().deleteEndpoint(deleteEndpointRequest);
  }

  public DeletePlatformApplicationResult deletePlatformApplication(DeletePlatformApplicationRequest deletePlatformApplicationRequest) {
    return this.getAwsClient().deletePlatformApplication(deletePlatformApplicationRequest);
  }

  /**
   * Delete calls forward directly, with no check here that the target exists.
   */
  public DeleteTopicResult deleteTopic(DeleteTopicRequest deleteTopicRequest) {
    return this.getAwsClient().deleteTopic(deleteTopicRequest);
  }

  public GetEndpointAttributesResult getEndpointAttributes(GetEndpointAttributesRequest getEndpointAttributesRequest) {
    return this.getAwsClient().getEndpointAttributes(getEndpointAttributesRequest);
  }

  public GetPlatformApplicationAttributesResult getPlatformApplicationAttributes(GetPlatformApplicationAttributesRequest getPlatformApplicationAttributesRequest) {
    return this.getAwsClient().getPlatformApplicationAttributes(getPlatformApplicationAttributesRequest);
  }

  public GetSubscriptionAttributesResult getSubscriptionAttributes(GetSubscriptionAttributesRequest getSubscriptionAttributesRequest) {
    return this.getAwsClient().getSubscriptionAttributes(getSubscriptionAttributesRequest);
  }

  public GetTopicAttributesResult getTopicAttributes(GetTopicAttributesRequest getTopicAttributesRequest) {
    return this.getAwsClient().getTopicAttributes(getTopicAttributesRequest);
  }

  /**
   * The result is a PublishResult rather than a future, so the call blocks until the service
   * replies or throws.
   */
  public PublishResult publish(PublishRequest publishRequest) {
    return this.getAwsClient().publish(publishRequest);
  }

  /**
   * Unlike most methods here, this takes plain strings and uses the SDK overload that builds the
   * request from them.
   */
  public RemovePermissionResult removePermission(String topicArn, String label) {
    return this.getAwsClient().removePermission(topicArn, label);
  }

  public SetEndpointAttributesResult setEndpointAttributes(SetEndpointAttributesRequest setEndpointAttributesRequest) {
    return this.getAwsClient().setEndpointAttributes(setEndpointAttributesRequest);
  }

  public SetPlatformApplicationAttributesResult setPlatformApplicationAttributes(SetPlatformApplicationAttributesRequest setPlatformApplicationAttributesRequest) {
    return this.getAwsClient().setPlatformApplicationAttributes(setPlatformApplicationAttributesRequest);
  }

  /**
   * Sets one attribute per call, so changing several attributes costs one round trip each.
   */
  public SetSubscriptionAttributesResult setSubscriptionAttributes(String subscriptionArn, String attributeName, String attributeValue) {
    return this.getAwsClient().setSubscriptionAttributes(subscriptionArn, attributeName, attributeValue);
  }

  public SetTopicAttributesResult setTopicAttributes(String topicArn, String attributeName, String attributeValue) {
    return this.getAwsClient().setTopicAttributes(topicArn, attributeName, attributeValue);
  }

  /**
   * The subscription ARN comes back in the result; for protocols that need confirmation, the
   * subscription stays pending until confirmSubscription is called with the token the endpoint
   * receives.
   */
  public SubscribeResult subscribe(String topicArn, String protocol, String endpoint) {
    return this.getAwsClient().subscribe(topicArn, protocol, endpoint);
  }

  /**
   * The subscription to remove is identified by the ARN inside the request.
   */
  public UnsubscribeResult unsubscribe(UnsubscribeRequest unsubscribeRequest) {
    return this.getAwsClient().unsubscribe(unsubscribeRequest);
  }
}
