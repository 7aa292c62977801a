package org.mule.extension.salesforce.api.stream;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.param.display.Text;

/**
 * A PushTopic to create or update: its name, the SOQL query of the records it tells of, and a description.
 */
public class PublishTopicRequest {

  @Parameter
  @Summary("Name of the topic")
  private String topicName;

  @Parameter
  @Text
  @Summary("SOQL query of the records the topic tells of")
  private String query;

  @Parameter
  @Optional
  @Summary("Description of the topic")
  private String description;

  public String getTopicName() {
    return topicName;
  }

  public String getQuery() {
    return query;
  }

  public String getDescription() {
    return description;
  }
}
