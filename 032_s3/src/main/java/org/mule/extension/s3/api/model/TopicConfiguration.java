package org.mule.extension.s3.api.model;

/**
 * <p>Represents an {@link NotificationConfiguration} configuration which publishes
 * events to Amazon SNS topic
 * </p>
 */
public class TopicConfiguration extends NotificationConfiguration {
    /**
     * Fixed for serialization compatibility. Changing it breaks the reading of earlier serialized
     * topic configurations.
     */
    private static final long serialVersionUID = -6922598055095323046L;

    /**
     * Null until set, and the value is stored without a check.
     */
    private String topicARN;

    /**
     * Gets the ARN of the Amazon SNS topic to which the matching events are published.
     *
     * @return The ARN of the topic to which the matching events are published.
     */
    public String getTopicARN() {
        return topicARN;
    }

    /**
     * Sets the ARN of the topic to which the matching events are published.
     *
     * @param topicARN the topicARN
     */
    public void setTopicARN(String topicARN) {
        this.topicARN = topicARN;
    }
}
