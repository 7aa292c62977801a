package amf.apicontract.client.platform.model.domain.bindings.solace;

import amf.core.client.platform.model.StrField;
import java.util.List;

/** Stand-in for the model library's Solace queue of an operation destination. */
public class SolaceOperationQueue {

  private final StrField name;
  private final List<StrField> topicSubscriptions;

  public SolaceOperationQueue(String name, List<StrField> topicSubscriptions) {
    this.name = new StrField(name);
    this.topicSubscriptions = topicSubscriptions;
  }

  public StrField name() {
    return name;
  }

  public List<StrField> topicSubscriptions() {
    return topicSubscriptions;
  }
}
