/*
 * Adds a queue's topic subscriptions to the shared Solace destination fields and turns them into
 * subscribe parameters, together with a queue provisioning flag.
 */
package org.mule.extension.async.apikit.internal.protocols.solace.bindings;

import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceOperationBinding;
import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceOperationBinding030;
import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceOperationDestination;
import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceOperationQueue;
import amf.core.client.platform.model.StrField;

import java.util.List;
import java.util.stream.Collectors;

import org.mule.runtime.extension.api.client.params.Parameterizer;

public class SolaceAsyncSubscribeOperationBinding extends SolaceAsyncOperationBinding {

  /**
   * Holds the comma-joined topic subscriptions of a queue destination. It is null for topics or
   * when no destination is listed.
   */
  private String addTopicSubscription;

  public SolaceAsyncSubscribeOperationBinding(SolaceOperationBinding solaceOperationBinding) {
    super(solaceOperationBinding);
    if (!((SolaceOperationBinding030) solaceOperationBinding).destinations().isEmpty()) {
      SolaceOperationDestination solaceOperationDestination =
          ((SolaceOperationBinding030) solaceOperationBinding).destinations().get(0);
      if (destinationType.equals("queue")) {
        SolaceOperationQueue queue = solaceOperationDestination.queue();
        List<StrField> topicSubscriptions = queue.topicSubscriptions();
        // Values are joined in list order, so orders/new and orders/paid become
        // "orders/new,orders/paid". An empty list gives an empty string, which is still passed on
        // because it is not null.
        addTopicSubscription = topicSubscriptions.stream().map(k -> k.value()).collect(Collectors.joining(","));
      }
    }
  }

  @Override
  public void applyBindings(Parameterizer parameterizer) {
    // Destination Parameters
    if (addTopicSubscription!= null) {
      parameterizer.withParameter("addTopicSubscription", addTopicSubscription);
    }
    if (address != null) {
      parameterizer.withParameter("address", address);
    }
    // This flag is sent on every call, whatever the destination type.
    parameterizer.withParameter("provisionQueueWithOptionalTopicSubscription", true);
  }
}
