package amf.apicontract.client.platform.model.domain;

import amf.apicontract.client.platform.model.domain.bindings.ServerBindings;
import amf.core.client.platform.model.StrField;

/** Stand-in for the model library's server: its name, url, protocol and bindings. */
public class Server {

  private final StrField name;
  private final StrField url;
  private final StrField protocol;
  private final ServerBindings bindings;

  public Server(String name, String url, String protocol, ServerBindings bindings) {
    this.name = new StrField(name);
    this.url = new StrField(url);
    this.protocol = new StrField(protocol);
    this.bindings = bindings;
  }

  public StrField name() {
    return name;
  }

  public StrField url() {
    return url;
  }

  public StrField protocol() {
    return protocol;
  }

  public ServerBindings bindings() {
    return bindings;
  }
}
