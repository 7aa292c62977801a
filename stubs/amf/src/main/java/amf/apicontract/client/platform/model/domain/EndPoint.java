/*
 * Holds a channel's path as a string field, with its operations, parameters, servers and bindings
 * stored as given.
 */
package amf.apicontract.client.platform.model.domain;

import java.util.List;

import amf.apicontract.client.platform.model.domain.bindings.ChannelBindings;
import amf.core.client.platform.model.StrField;

/** Stand-in for the model library's end point: an AsyncAPI channel. */
public class EndPoint {

  private final StrField path;
  private final List<Operation> operations;
  private final List<Parameter> parameters;
  private final List<Server> servers;
  private final ChannelBindings bindings;

  public EndPoint(String path, List<Operation> operations, List<Parameter> parameters, List<Server> servers,
                  ChannelBindings bindings) {
    this.path = new StrField(path);
    this.operations = operations;
    this.parameters = parameters;
    this.servers = servers;
    this.bindings = bindings;
  }

  public StrField path() {
    return path;
  }

  public List<Operation> operations() {
    return operations;
  }

  public List<Parameter> parameters() {
    return parameters;
  }

  public List<Server> servers() {
    return servers;
  }

  public ChannelBindings bindings() {
    return bindings;
  }
}
