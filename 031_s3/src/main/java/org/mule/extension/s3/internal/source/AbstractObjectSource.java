/*
 * Polls an SQS queue that receives S3 bucket event notifications and turns each notification
 * record into an S3ObjectSummary item for the flow. On start it opens a connection, finds or
 * creates the queue and stores its URL, then registers a queue notification entry on the bucket
 * for the subclass's events. Poll depends on that stored URL and connection. Each poll receives a
 * batch of messages, emits one item per record, and deletes each message once its records are
 * handed over. Stop releases the connection.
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

public abstract class AbstractObjectSource extends PollingSource<S3ObjectSummary, S3ObjectAttributes> {

  /**
   * Filled with the trigger type and bucket name, so "NEW" and "my-bucket" give
   * "MULE-S3-TRIGGER-NEW-QUEUE-my-bucket".
   */
  private static final String DEFAULT_NOTIFICATION_QUEUE_NAME = "MULE-S3-TRIGGER-%s-QUEUE-%s";
  /**
   * Key of this source's entry in the bucket notification configuration, one per trigger type and
   * bucket, so a new-object and a deleted-object source on the same bucket keep separate entries.
   */
  private static final String NOTIFICATION_CONFIGURATION_NAME = "MULE-S3-TRIGGER-%s-%s";

  /**
   * The name of the bucket to poll objects
   */
  @Parameter
  private String bucketName;

  /**
   * The name of the SQS queue that will be attached to the notification configuration. If not provided, a default SQS queue will
   * be created.
   */
  @Parameter
  @Optional
  private String notificationQueueName;

  @Config
  private S3Configuration config;

  @Connection
  private ConnectionProvider<S3Connection> connectionProvider;

  /**
   * Opened in doStart and released in doStop; every queue and bucket call goes through it.
   */
  private S3Connection connection;
  /**
   * Set by initializeNotificationQueue and read by getNotificationQueueARN and poll.
   */
  private String notificationQueueUrl;

  abstract String triggerType();

  abstract EnumSet<S3Event> triggerEvents();

  @Override
  protected void doStart() throws MuleException {
    connection = connectionProvider.connect();
    // The queue must exist first because the bucket entry points at the queue ARN, which is looked
    // up through the stored URL.
    initializeNotificationQueue();
    initializeNotificationConfiguration();
  }

  /**
   * Replaces any earlier entry of the same name instead of adding a duplicate. The old entry is
   * removed and written, then the new entry is added and written again. Entries under other names
   * survive because the fetched configuration is edited in place and written back whole.
   */
  private void initializeNotificationConfiguration() {
    BucketNotificationConfiguration bucketNotificationConfiguration = connection.getBucketNotificationConfiguration(bucketName);
    String notificationConfigurationName = getNotificationConfigurationName();
    NotificationConfiguration configuration =
        bucketNotificationConfiguration.getConfigurationByName(notificationConfigurationName);
    if (configuration != null) {
      bucketNotificationConfiguration.removeConfiguration(notificationConfigurationName);
      connection.setBucketNotificationConfiguration(bucketName, bucketNotificationConfiguration);
    }
    configuration = new QueueConfiguration(getNotificationQueueARN(), triggerEvents());
    bucketNotificationConfiguration.addConfiguration(notificationConfigurationName, configuration);
    connection.setBucketNotificationConfiguration(bucketName, bucketNotificationConfiguration);
  }

  private String getNotificationConfigurationName() {
    return String.format(NOTIFICATION_CONFIGURATION_NAME, triggerType(), bucketName);
  }

  private String getDefaultNotificationQueueName() {
    // Bucket names may hold dots and reach 63 characters; queue names allow neither dots nor more
    // than 80 characters.
    String name = String.format(DEFAULT_NOTIFICATION_QUEUE_NAME, triggerType(), bucketName).replace('.', '_');
    // A name over 80 characters keeps its first 71, then "-" and the hex hash of the bucket name
    // (at most 8 digits), so the result is at most 80. Buckets sharing the cut prefix get
    // different suffixes unless their hashes collide.
    return name.length() <= 80 ? name : name.substring(0, 71) + "-" + Integer.toHexString(bucketName.hashCode());
  }

  /**
   * Only a QueueDoesNotExistException from the lookup leads to creating the queue and setting its
   * policy; an existing queue keeps whatever policy it has.
   */
  private void initializeNotificationQueue() {
    String queueName = getNotificationQueueName();
    try {
      notificationQueueUrl = connection.getQueueUrl(queueName).getQueueUrl();
    } catch (QueueDoesNotExistException e) {
      // create Queue if not exists
      notificationQueueUrl = connection.createQueue(queueName).getQueueUrl();
      // Allows SQS:SendMessage to this queue when the sender's source ARN matches this bucket, so
      // S3 can deliver its notifications. The queue must already be created, because its ARN is
      // fetched here as the Resource.
      String policy =
          "{\n" + " \"Version\": \"2012-10-17\",\n" + " \"Id\": \"example-ID\",\n" + " \"Statement\": [\n" + "  {\n"
              + "   \"Sid\": \"example-statement-ID\",\n" + "   \"Effect\": \"Allow\",\n" + "   \"Principal\": {\n"
              + "    \"AWS\":\"*\"  \n" + "   },\n" + "   \"Action\": [\n" + "    \"SQS:SendMessage\"\n" + "   ],\n"
              + "   \"Resource\": \"" + getNotificationQueueARN() + "\",\n" + "   \"Condition\": {\n      "
              + "\"ArnLike\": { \"aws:SourceArn\": \"arn:aws:s3:*:*:" + bucketName + "\" }\n" + "   }\n" + "  }\n"
              + " ]\n" + "}";
      connection.setQueueAttributes(notificationQueueUrl, Collections.singletonMap("Policy", policy));
    }
  }

  private String getNotificationQueueName() {
    // A configured name is used as given; otherwise the derived default name is used.
    if (!StringUtils.isEmpty(notificationQueueName)) {
      return notificationQueueName;
    }
    return getDefaultNotificationQueueName();
  }

  /**
   * Requests only the QueueArn attribute for the stored queue URL.
   */
  private String getNotificationQueueARN() {
    GetQueueAttributesResult queueAttributes =
        connection.getQueueAttributes(notificationQueueUrl, Collections.singletonList("QueueArn"));
    return queueAttributes.getAttributes().get("QueueArn");
  }

  @Override
  protected void doStop() {
    connectionProvider.disconnect(connection);
  }

  @Override
  public void poll(PollContext<S3ObjectSummary, S3ObjectAttributes> pollContext) {
    // An AbortedException from the SDK ends the poll quietly; any other exception propagates.
    try {
      // Takes up to 10 messages and hides them from other receivers for 10 seconds. It waits at
      // most 1 second, so an empty queue returns quickly.
      ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest().withQueueUrl(notificationQueueUrl)
          .withMaxNumberOfMessages(10)
          .withVisibilityTimeout(10)
          .withWaitTimeSeconds(1);
      ReceiveMessageResult receiveMessageResult = connection.receiveMessage(receiveMessageRequest);
      receiveMessageResult.getMessages().forEach(message -> {
        JsonObject jsonNotification = new GsonBuilder().create().fromJson(message.getBody(), JsonObject.class);
        JsonArray records = jsonNotification.getAsJsonArray("Records");
        // A message without a Records array yields no items but is still deleted below.
        if (records != null) {
          records.forEach(record -> {
            S3ObjectSummary s3ObjectSummary = toS3ObjectSummary(record.getAsJsonObject());
            // The id joins the message id and object key, e.g. message "m1" with key "docs/a.txt"
            // gives "m1-docs/a.txt", so several records in one message get distinct ids.
            pollContext.accept(item -> item
                .setResult(Result.<S3ObjectSummary, S3ObjectAttributes>builder().output(s3ObjectSummary).build())
                .setId(generateUniqueId(message.getMessageId(), s3ObjectSummary.getKey())));
          });
        }
        // Reached only if parsing and accepting all records succeeded. If an exception escapes
        // first, the message is not deleted and becomes visible again after the 10-second timeout.
        connection.deleteMessage(notificationQueueUrl, message.getReceiptHandle());
      });
    }
    catch (AbortedException e) {
      // ignore aborted exceptions
    }
  }

  private String generateUniqueId(String sqsMessageId, String s3ObjectId) {
    return sqsMessageId + "-" + s3ObjectId;
  }

  /**
   * Reads key, size and eTag from s3.object, plus eventTime and userIdentity.principalId. Absent
   * primitive fields become null or 0, and the storage class and owner display name are left null.
   */
  private S3ObjectSummary toS3ObjectSummary(JsonObject record) {
    JsonObject s3Object = record.getAsJsonObject("s3").getAsJsonObject("object");
    String eventTime = getString(record, "eventTime");
    String principalId = getString(record.getAsJsonObject("userIdentity"), "principalId");
    String key = getString(s3Object, "key");
    long size = getLong(s3Object, "size");
    String eTag = getString(s3Object, "eTag");
    return new S3ObjectSummary(bucketName, key, eTag, size, toLocalDateTime(eventTime), null, new Owner(principalId, null));
  }

  private String getString(JsonObject jsonObject, String memberName) {
    JsonPrimitive jsonPrimitive = jsonObject.getAsJsonPrimitive(memberName);
    return jsonPrimitive != null ? jsonPrimitive.getAsString() : null;
  }

  private long getLong(JsonObject jsonObject, String memberName) {
    JsonPrimitive jsonPrimitive = jsonObject.getAsJsonPrimitive(memberName);
    return jsonPrimitive != null ? jsonPrimitive.getAsLong() : 0;
  }

  private LocalDateTime toLocalDateTime(String eventTime) {
    // Parses an ISO-8601 instant and expresses it in the JVM's default zone, so the same event
    // yields different local times on hosts in different zones.
    return LocalDateTime.ofInstant(Instant.parse(eventTime), ZoneId.systemDefault());
  }

  /**
   * Nothing is done for rejected items; their queue message has already been deleted in poll.
   */
  @Override
  public void onRejectedItem(Result<S3ObjectSummary, S3ObjectAttributes> result,
                             SourceCallbackContext sourceCallbackContext) {

  }

}
