/*
 * Holds a name as a string field, with payloads and bindings.
 */
package amf.apicontract.client.platform.model.domain;

import java.util.List;

import amf.apicontract.client.platform.model.domain.bindings.MessageBindings;
import amf.core.client.platform.model.StrField;

/** Stand-in for the model library's message: its name, payloads and bindings. */
public class Message {

  private final StrField name;
  private final List<Payload> payloads;
  private final MessageBindings bindings;

  public Message(String name, List<Payload> payloads, MessageBindings bindings) {
    this.name = new StrField(name);
    this.payloads = payloads;
    this.bindings = bindings;
  }

  public StrField name() {
    return name;
  }

  public List<Payload> payloads() {
    return payloads;
  }

  public MessageBindings bindings() {
    return bindings;
  }
}
