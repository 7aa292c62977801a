/*
 * Builds the attributes attached to each message received on this protocol. It reuses the channel,
 * parameters, server and protocol fields collected by the shared base builder.
 */
package org.mule.extension.async.apikit.internal.protocols.salesforcepubsub;

import org.mule.extension.async.apikit.api.attributes.SalesforcePubSubAttributes;
import org.mule.extension.async.apikit.internal.protocols.AsyncMessageAttributesBuilder;

public class SalesforcePubSubMessageAttributesBuilder
    extends AsyncMessageAttributesBuilder<SalesforcePubSubAttributes, SalesforcePubSubMessageAttributesBuilder> {

  private SalesforcePubSubMessageAttributesBuilder() {}

  public static SalesforcePubSubMessageAttributesBuilder builder() {
    return new SalesforcePubSubMessageAttributesBuilder();
  }

  @Override
  protected SalesforcePubSubMessageAttributesBuilder getThis() {
    return this;
  }

  public SalesforcePubSubMessageAttributesBuilder event(String event) {
    return this;
  }

  @Override
  public SalesforcePubSubAttributes build() {
    // Checks the base builder's mandatory fields before the attributes are created.
    validateMandatoryFields();
    return new SalesforcePubSubAttributes(channelName, channelParameters, serverName, protocol);
  }
}
