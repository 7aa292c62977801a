package amf.apicontract.client.platform.model.domain;

import java.util.List;

import amf.apicontract.client.platform.model.domain.bindings.OperationBindings;
import amf.core.client.platform.model.StrField;

/** Stand-in for the model library's operation: "publish" messages are requests, "subscribe" ones responses. */
public class Operation {

  private final StrField method;
  private final StrField name;
  private final List<Request> requests;
  private final List<Response> responses;
  private final OperationBindings bindings;

  public Operation(String method, String name, List<Request> requests, List<Response> responses,
                   OperationBindings bindings) {
    this.method = new StrField(method);
    this.name = new StrField(name);
    this.requests = requests;
    this.responses = responses;
    this.bindings = bindings;
  }

  public StrField method() {
    return method;
  }

  public StrField name() {
    return name;
  }

  public List<Request> requests() {
    return requests;
  }

  public List<Response> responses() {
    return responses;
  }

  public Request request() {
    return requests.isEmpty() ? null : requests.get(0);
  }

  public Response response() {
    return responses.isEmpty() ? null : responses.get(0);
  }

  public OperationBindings bindings() {
    return bindings;
  }
}
