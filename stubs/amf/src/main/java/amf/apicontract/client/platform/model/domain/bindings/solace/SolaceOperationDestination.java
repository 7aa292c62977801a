package amf.apicontract.client.platform.model.domain.bindings.solace;

import amf.core.client.platform.model.StrField;

/** Stand-in for the model library's Solace operation destination. */
public class SolaceOperationDestination {

  private final StrField destinationType;
  private final StrField deliveryMode;
  private final SolaceOperationQueue queue;

  public SolaceOperationDestination(String destinationType, String deliveryMode, SolaceOperationQueue queue) {
    this.destinationType = new StrField(destinationType);
    this.deliveryMode = new StrField(deliveryMode);
    this.queue = queue;
  }

  public StrField destinationType() {
    return destinationType;
  }

  public StrField deliveryMode() {
    return deliveryMode;
  }

  public SolaceOperationQueue queue() {
    return queue;
  }
}
