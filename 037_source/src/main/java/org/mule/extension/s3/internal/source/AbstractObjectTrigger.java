/*
 * Turns S3 bucket event notifications into polled Mule items through an SQS queue. On start,
 * doStart opens a connection, finds or creates the queue (granting S3 send rights on a new one),
 * and then registers a bucket notification entry, named by trigger type and bucket, that sends the
 * subclass's triggerEvents to that queue's ARN. Each poll receives a batch of queue messages,
 * turns the JSON Records in each into S3ObjectSummary items for the poll context, and then deletes
 * the message. Subclasses supply only the type label and the event set.
 */
package org.mule.extension.s3.internal.source;

import com.amazonaws.AbortedException;
import com.amazonaws.services.s3.model.BucketNotificationConfiguration;
import com.amazonaws.services.s3.model.NotificationConfiguration;
import com.amazonaws.services.s3.model.QueueConfiguration;
import com.amazonaws.services.s3.model.S3Event;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.EnumSet;

import org.mule.extension.s3.api.attributes.S3ObjectAttributes;
import org.mule.extension.s3.api.model.Owner;
import org.mule.extension.s3.api.model.S3ObjectSummary;
import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.connection.S3Connection;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.PollContext;
import org.mule.runtime.extension.api.runtime.source.PollingSource;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;

/**
 * Base class for operators that listen for specific types of objects in S3.
 *
 */
public abstract class AbstractObjectTrigger extends PollingSource<S3ObjectSummary, S3ObjectAttributes> {

  /**
   * Filled with triggerType then bucketName, for example NEW and photos give
   * MULE-S3-TRIGGER-NEW-QUEUE-photos before dot replacement and length capping.
   */
  private static final String DEFAULT_NOTIFICATION_QUEUE_NAME = "MULE-S3-TRIGGER-%s-QUEUE-%s";
  /**
   * Filled the same way as the queue name, so each trigger type gets its own entry per bucket in
   * the bucket's notification configuration.
   */
  private static final String NOTIFICATION_CONFIGURATION_NAME = "MULE-S3-TRIGGER-%s-%s";

  @Parameter
  private String bucketName;

  /**
   * Used verbatim when non-empty; otherwise the name is derived from trigger type and bucket.
   */
  @Parameter
  @Optional
  private String notificationQueueName;

  @Config
  private S3Configuration config;

  @Connection
  private ConnectionProvider<S3Connection> connectionProvider;

  /**
   * Opened in doStart and handed back to the provider in doStop; every AWS call in between goes
   * through it.
   */
  private S3Connection connection;
  /**
   * Set by initializeNotificationQueue and read by the ARN lookup and by poll, so it must be set
   * before either runs.
   */
  private String notificationQueueUrl;

  /**
   * Returns the type of object this trigger is intended to listen for.
   *
   * @return the type of object
   */
  abstract String triggerType();

  /**
   * Returns the events that this trigger will listen for.
   *
   * @return the events
   */
  abstract EnumSet<S3Event> triggerEvents();

  @Override
  protected void doStart() throws MuleException {
    // The queue must exist before the notification entry is built, because that entry needs the
    // queue ARN, which is looked up from notificationQueueUrl.
    connection = connectionProvider.connect();
    initializeNotificationQueue();
    initializeNotificationConfiguration();
  }

  /**
   * Initialize and configure the notification configuration includes the target events and the notification queue.
   */
  private void initializeNotificationConfiguration() {
    // Get current bucket notification configuration
    BucketNotificationConfiguration bucketNotificationConfiguration =
        connection.getAwsClient().getBucketNotificationConfiguration(bucketName);

    // Check if notification configuration for this trigger type exists
    final String notificationConfigurationName = getNotificationConfigurationName();
    // Lookup is by name only, so an entry left by an earlier start of the same trigger type on
    // this bucket is found here.
    NotificationConfiguration configuration = bucketNotificationConfiguration.getConfigurationByName(notificationConfigurationName);

    if (configuration != null) {
      // Remove configuration from bucket
      bucketNotificationConfiguration.removeConfiguration(notificationConfigurationName);
      // The bucket configuration is written twice: once without the old entry, then again with a
      // fresh entry pointing at the current queue ARN and event set.
      connection.getAwsClient().setBucketNotificationConfiguration(bucketName, bucketNotificationConfiguration);
    }

    // Create the new configuration
    configuration = new QueueConfiguration(getNotificationQueueARN(), triggerEvents());

    // Add configuration to bucket notification configuration
    bucketNotificationConfiguration.addConfiguration(notificationConfigurationName, configuration);
    connection.getAwsClient().setBucketNotificationConfiguration(bucketName, bucketNotificationConfiguration);
  }

  // Keep our configuration separated by trigger type
  private String getNotificationConfigurationName() {
    // For example type DELETED on bucket photos yields MULE-S3-TRIGGER-DELETED-photos.
    return String.format(NOTIFICATION_CONFIGURATION_NAME, triggerType(), bucketName);
  }

  private String getDefaultNotificationQueueName() {
    // Bucket names may hold dots and reach 63 characters; queue names allow neither dots nor more
    // than 80 characters.
    final String name = String.format(DEFAULT_NOTIFICATION_QUEUE_NAME, triggerType(), bucketName).replace('.', '_');
    // Dots become underscores first, then the length is checked. A longer name keeps 71 characters
    // plus a dash and the hex bucket hash, at most eight digits, so it never exceeds 80; a bucket
    // photos with type NEW gives the 32-character MULE-S3-TRIGGER-NEW-QUEUE-photos unchanged.
    return name.length() <= 80 ? name : name.substring(0, 71) + "-" + Integer.toHexString(bucketName.hashCode());
  }

  /**
   * Initialize the queue where S3 events will be published.
   */
  private void initializeNotificationQueue() {
    final String queueName = getNotificationQueueName();
    try {
      // An existing queue, including one named by the user, is reused as is and its policy is left
      // untouched; only a queue created in the catch block gets the policy below.
      notificationQueueUrl = connection.getAwsAsyncClient().getQueueUrl(queueName).getQueueUrl();
    } catch (QueueDoesNotExistException e) {
      // Create the new queue
      notificationQueueUrl = connection.getAwsAsyncClient().createQueue(queueName).getQueueUrl();

      // Set policy so S3 can publish events to the queue
      final String policy = "{\n" +
          " \"Version\": \"2012-10-17\",\n" +
          " \"Id\": \"example-ID\",\n" +
          " \"Statement\": [\n" +
          "  {\n" +
          "   \"Sid\": \"example-statement-ID\",\n" +
          "   \"Effect\": \"Allow\",\n" +
          "   \"Principal\": {\n" +
          "    \"AWS\":\"*\"  \n" +
          "   },\n" +
          "   \"Action\": [\n" +
          "    \"SQS:SendMessage\"\n" +
          "   ],\n" +
          "   \"Resource\": \"" + getNotificationQueueARN() + "\",\n" +
          "   \"Condition\": {\n" +
          "      \"ArnLike\": { \"aws:SourceArn\": \"arn:aws:s3:*:*:" + bucketName + "\" }\n" +
          "   }\n" +
          "  }\n" +
          " ]\n" +
          "}";
      // The policy limits sends to sources whose ARN matches this bucket name, and names the queue
      // by the ARN fetched from the just-created URL.
      connection.getAwsAsyncClient().setQueueAttributes(notificationQueueUrl, Collections.singletonMap("Policy", policy));
    }
  }

  private String getNotificationQueueName() {
    // Null and empty both fall back to the derived default name.
    if (!StringUtils.isEmpty(notificationQueueName)) {
      return notificationQueueName;
    }

    return getDefaultNotificationQueueName();
  }

  private String getNotificationQueueARN() {
    // Each call is a remote lookup; it runs once when building a new queue's policy and again when
    // building the notification entry.
    GetQueueAttributesResult queueAttributes =
        connection.getAwsAsyncClient().getQueueAttributes(notificationQueueUrl, Collections.singletonList("QueueArn"));
    return queueAttributes.getAttributes().get("QueueArn");
  }

  /**
   * The notification configuration and the notification queue are kept when the source stops.
   */
  @Override
  protected void doStop() {
    // Only the connection is released, so the next start finds the same queue by name and replaces
    // the bucket entry by name.
    connectionProvider.disconnect(connection);
  }

  @Override
  public void poll(PollContext<S3ObjectSummary, S3ObjectAttributes> pollContext) {
    try {
      // Takes up to ten messages, hides them from other receivers for ten seconds, and waits at
      // most one second when the queue is empty.
      ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest()
          .withQueueUrl(notificationQueueUrl)
          .withMaxNumberOfMessages(10)
          .withVisibilityTimeout(10)
          .withWaitTimeSeconds(1);
      ReceiveMessageResult receiveMessageResult = connection.getAwsAsyncClient().receiveMessage(receiveMessageRequest);
      // A message is deleted only after all its records are handed to the poll context; if parsing
      // throws, the message is not deleted and becomes visible again once the visibility timeout
      // ends.
      receiveMessageResult.getMessages().forEach(message -> {
        Gson gson = new GsonBuilder().create();
        JsonObject jsonNotification = gson.fromJson(message.getBody(), JsonObject.class);
        JsonArray records = jsonNotification.getAsJsonArray("Records");
        // Bodies without a Records array, such as non-record notices, emit nothing but are still
        // deleted below.
        if (records != null) {
          records.forEach(record -> {
            S3ObjectSummary s3ObjectSummary = toS3ObjectSummary(record.getAsJsonObject());
            pollContext.accept(item -> item
                .setResult(Result.<S3ObjectSummary, S3ObjectAttributes>builder()
                    .output(s3ObjectSummary)
                    .build())
                .setId(generateUniqueId(message.getMessageId(), s3ObjectSummary.getKey())));
          });
        }
        // Confirmed that we processed this message
        connection.getAwsAsyncClient().deleteMessage(notificationQueueUrl, message.getReceiptHandle());
      });
    } catch (AbortedException e) {
      // Aborted requests are ignored
    }
  }

  /**
   * One message can carry several records, so the object key is joined to the message id; message
   * abc and key a/b.jpg give abc-a/b.jpg.
   */
  private String generateUniqueId(String sqsMessageId, String s3ObjectId) {
    return sqsMessageId + "-" + s3ObjectId;
  }

  /**
   * The bucket name comes from this trigger's parameter rather than the record, and the owner id
   * is the principal that caused the event.
   */
  private S3ObjectSummary toS3ObjectSummary(JsonObject record) {
    final JsonObject s3Object = record.getAsJsonObject("s3").getAsJsonObject("object");
    final String eventTime = getString(record, "eventTime");
    final String principalId = getString(record.getAsJsonObject("userIdentity"), "principalId");
    final String key = getString(s3Object, "key");
    final long size = getLong(s3Object, "size");
    final String eTag = getString(s3Object, "eTag");

    S3ObjectSummary s3ObjectSummary = new S3ObjectSummary();
    s3ObjectSummary.setBucketName(bucketName);
    // The event time is an ISO instant, converted to the JVM's default zone.
    s3ObjectSummary.setLastModified(toLocalDateTime(eventTime));
    s3ObjectSummary.setKey(key);
    s3ObjectSummary.setSize(size);
    s3ObjectSummary.setETag(eTag);

    Owner owner = new Owner();
    owner.setId(principalId);
    s3ObjectSummary.setOwner(owner);

    return s3ObjectSummary;
  }

  private String getString(JsonObject jsonObject, String memberName) {
    final JsonPrimitive jsonPrimitive = jsonObject.getAsJsonPrimitive(memberName);
    // Absent members yield null rather than an exception.
    return jsonPrimitive != null ? jsonPrimitive.getAsString() : null;
  }

  private long getLong(JsonObject jsonObject, String memberName) {
    final JsonPrimitive jsonPrimitive = jsonObject.getAsJsonPrimitive(memberName);
    // Absent members yield 0, which deletion records without a size also get.
    return jsonPrimitive != null ? jsonPrimitive.getAsLong() : 0L;
  }

  private LocalDateTime toLocalDateTime(String eventTime) {
    return LocalDateTime.ofInstant(Instant.parse(eventTime), ZoneId.systemDefault());
  }

  /**
   * Rejected items get no handling here; poll deletes their message regardless.
   */
  @Override
  public void onRejectedItem(Result<S3ObjectSummary, S3ObjectAttributes> result,
                             SourceCallbackContext sourceCallbackContext) {
  }

}
