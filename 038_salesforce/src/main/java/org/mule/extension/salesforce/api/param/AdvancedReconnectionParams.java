/*
 * Holds two keep-alive timings that the Mule SDK fills from optional connector parameters, in
 * seconds according to their summaries, with defaults of 60 and 480. Value equality over both
 * fields means two configurations with the same timings compare and hash as equal.
 */
package org.mule.extension.salesforce.api.param;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class AdvancedReconnectionParams {

  @Parameter
  @Placement(order = 2)
  @Optional(defaultValue = "60")
  @Summary("Time in seconds the connector will hit Salesforce api in order to maintain the session")
  private long maintainSessionRequestFrequency;

  @Summary("Initial delay in seconds the connector will wait until making the first keep-alive request")
  @Parameter
  @Placement(order = 3)
  @Optional(defaultValue = "480")
  private long initialDelay;

  public long getInitialDelay() {
    return initialDelay;
  }

  public long getMaintainSessionRequestFrequency() {
    return maintainSessionRequestFrequency;
  }

  public void setMaintainSessionRequestFrequency(long maintainSessionRequestFrequency) {
    this.maintainSessionRequestFrequency = maintainSessionRequestFrequency;
  }

  public void setInitialDelay(long initialDelay) {
    this.initialDelay = initialDelay;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    // Using instanceof rather than getClass lets a subclass instance compare equal when both
    // timings match; a null argument fails this test and returns false.
    if (!(o instanceof AdvancedReconnectionParams)) {
      return false;
    }

    AdvancedReconnectionParams that = (AdvancedReconnectionParams) o;

    return maintainSessionRequestFrequency == that.maintainSessionRequestFrequency &&
        initialDelay == that.initialDelay;

  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal objects always get equal hash
    // codes; the longs are boxed for Objects.hash.
    return Objects.hash(maintainSessionRequestFrequency, initialDelay);
  }
}
