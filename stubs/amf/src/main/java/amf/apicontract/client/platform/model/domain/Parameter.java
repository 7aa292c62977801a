package amf.apicontract.client.platform.model.domain;

import amf.core.client.platform.model.StrField;
import amf.core.client.platform.model.domain.Shape;

/** Stand-in for the model library's channel parameter. */
public class Parameter {

  private final StrField name;
  private final Shape schema;

  public Parameter(String name, Shape schema) {
    this.name = new StrField(name);
    this.schema = schema;
  }

  public StrField name() {
    return name;
  }

  public Shape schema() {
    return schema;
  }
}
