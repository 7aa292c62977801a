/*
 * Reads the first Solace destination of an operation binding into shared fields that subclasses
 * turn into connector parameters. The binding is cast to the 0.3.0 model to reach its destination
 * list.
 */
package org.mule.extension.async.apikit.internal.protocols.solace.bindings;

import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceOperationBinding;
import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceOperationBinding030;
import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceOperationDestination;
import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceOperationQueue;

import org.mule.extension.async.apikit.internal.protocols.bindings.AsyncOperationBinding;

public abstract class SolaceAsyncOperationBinding extends AsyncOperationBinding {

  /**
   * These stay null when the binding lists no destinations. Only the first destination is read,
   * and any others are ignored.
   */
  protected String destinationType;
  protected String deliveryMode;
  protected String address;

  public SolaceAsyncOperationBinding(SolaceOperationBinding solaceOperationBinding) {
    if (!((SolaceOperationBinding030) solaceOperationBinding).destinations().isEmpty()) {
      SolaceOperationDestination solaceOperationDestination =
          ((SolaceOperationBinding030) solaceOperationBinding).destinations().get(0);
      destinationType = solaceOperationDestination.destinationType().value();
      deliveryMode = solaceOperationDestination.deliveryMode().value();
      // Only queue destinations carry a name, so address stays null for topics and subclasses then
      // skip the address parameter.
      if (destinationType.equals("queue")) {
        SolaceOperationQueue queue = solaceOperationDestination.queue();
        address = queue.name().value();
      }
    }
  }
}
