/*
 * Holds a message's envelope, properties, custom headers and an optional ackId. Instances come
 * only from the nested Builder, since the constructor is private. Builder.build checks that
 * properties and envelope are set and puts an empty map in place of absent headers. The fields
 * carry @Parameter so the extension framework exposes them, and the class is Serializable.
 */
package com.calralia.extensions.amqp.api.message;

import com.calralia.extensions.amqp.api.model.Properties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

public class AmqpAttributes implements Serializable {

  private static final long serialVersionUID = -2925583556993270498L;

  @Parameter
  private Envelope envelope;


  @Parameter
  private Properties properties;

  @Parameter
  private Map<String, Object> headers;

  @Parameter
  @Optional
  private String ackId;

  /**
   * Private so that every instance passes the checks in Builder.build; the headers map is stored
   * as given, not copied.
   */
  private AmqpAttributes(Envelope envelope, Properties properties, String ackId, Map<String, Object> headers) {
    this.envelope = envelope;
    this.properties = properties;
    this.ackId = ackId;
    this.headers = headers;
  }

  public Envelope getEnvelope() {
    return envelope;
  }

  public Properties getProperties() {
    return properties;
  }

  public String getAckId() {
    return ackId;
  }

  public Map<String, Object> getHeaders() {
    return headers;
  }

  public static class Builder {

    private Properties properties;
    private Envelope envelope;
    private String ackId;
    private Map<String, Object> headers;

    private Builder() {
    }

    public static Builder newInstance() {
      return new Builder();
    }

    public Builder withProperties(Properties properties) {
      this.properties = properties;
      return this;
    }

    public Builder withEnvelope(Envelope envelope) {
      this.envelope = envelope;
      return this;
    }

    public Builder withAckId(String ackId) {
      this.ackId = ackId;
      return this;
    }

    public Builder withHeaders(Map<String, Object> headers) {
      this.headers = headers;
      return this;
    }

    /**
     * Fails if properties or envelope is null, while ackId may stay null. A null headers map
     * becomes an empty HashMap that is written back into the builder, so a later build from the
     * same builder reuses that map.
     */
    public AmqpAttributes build() {
      Preconditions.checkArgument(properties != null, "No Properties were provided, but they are required for the AmqpAttributes");
      Preconditions.checkArgument(envelope != null, "No Envelope were provided, but they are required for the AmqpAttributes");

      if (headers == null) {
        headers = new HashMap<>();
      }

      return new AmqpAttributes(envelope, properties, ackId, headers);
    }

  }

}
