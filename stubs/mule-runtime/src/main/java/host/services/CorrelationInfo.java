package host.services;

import java.util.UUID;

/** The runner's correlation of an event: a fresh id, or the one a source set for its message; outbound correlation on. */
public class CorrelationInfo implements org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo {

  private final String eventId = UUID.randomUUID().toString();
  private final String correlationId;

  public CorrelationInfo() {
    this(null);
  }

  public CorrelationInfo(String correlationId) {
    this.correlationId = correlationId == null ? eventId : correlationId;
  }

  @Override
  public String getEventId() {
    return eventId;
  }

  @Override
  public String getCorrelationId() {
    return correlationId;
  }

  @Override
  public boolean isOutboundCorrelationEnabled() {
    return true;
  }
}
