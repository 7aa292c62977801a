package amf.apicontract.client.platform.model.domain;

import java.util.List;

import amf.apicontract.client.platform.model.domain.bindings.MessageBindings;

/** Stand-in for the model library's request message: the message of a publish operation. */
public class Request extends Message {

  public Request(String name, List<Payload> payloads, MessageBindings bindings) {
    super(name, payloads, bindings);
  }
}
