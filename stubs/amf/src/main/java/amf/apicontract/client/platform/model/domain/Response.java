package amf.apicontract.client.platform.model.domain;

import java.util.List;

import amf.apicontract.client.platform.model.domain.bindings.MessageBindings;

/** Stand-in for the model library's response message: the message of a subscribe operation. */
public class Response extends Message {

  public Response(String name, List<Payload> payloads, MessageBindings bindings) {
    super(name, payloads, bindings);
  }
}
