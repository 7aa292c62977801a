package amf.apicontract.client.platform.model.domain.bindings.solace;

import java.util.List;

/** Stand-in for the model library's Solace operation binding of version 0.3.0 and later: its destinations. */
public class SolaceOperationBinding030 extends SolaceOperationBinding {

  private final List<SolaceOperationDestination> destinations;

  public SolaceOperationBinding030(String bindingVersion, List<SolaceOperationDestination> destinations) {
    super(bindingVersion);
    this.destinations = destinations;
  }

  public List<SolaceOperationDestination> destinations() {
    return destinations;
  }
}
