package amf.core.client.platform.model.domain;

import amf.core.client.platform.model.StrField;

/** Stand-in for the model library's scalar data node. */
public class ScalarNode extends DataNode {

  private final StrField value;

  public ScalarNode(String value) {
    this.value = new StrField(value);
  }

  public StrField value() {
    return value;
  }
}
