/*
 * Maps the shared Solace destination fields onto the publish parameters of the connector.
 */
package org.mule.extension.async.apikit.internal.protocols.solace.bindings;

import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceOperationBinding;

import com.solace.connector.mulesoft.api.SolaceDeliveryMode;
import com.solace.connector.mulesoft.api.SolaceDestinationType;

import org.mule.runtime.extension.api.client.params.Parameterizer;

public class SolaceAsyncPublishOperationBinding extends SolaceAsyncOperationBinding {

  public SolaceAsyncPublishOperationBinding(SolaceOperationBinding solaceOperationBinding) {
    super(solaceOperationBinding);
  }

  /**
   * Any destination type other than queue, compared ignoring case, becomes TOPIC, and any delivery
   * mode other than persistent becomes DIRECT. For example, a mode of "Persistent" yields
   * PERSISTENT, while "guaranteed" yields DIRECT.
   */
  @Override
  public void applyBindings(Parameterizer parameterizer) {
    // Destination Parameters
    parameterizer.withParameter("destinationType", destinationType.equalsIgnoreCase(SolaceDestinationType.QUEUE.toString())?
        SolaceDestinationType.QUEUE : SolaceDestinationType.TOPIC);
    parameterizer.withParameter("delivery-mode", deliveryMode.equalsIgnoreCase(SolaceDeliveryMode.PERSISTENT.toString())?
        SolaceDeliveryMode.PERSISTENT : SolaceDeliveryMode.DIRECT);
    // The address is set only for queue destinations.
    if (address != null) {
      parameterizer.withParameter("address", address);
    }
  }
}
