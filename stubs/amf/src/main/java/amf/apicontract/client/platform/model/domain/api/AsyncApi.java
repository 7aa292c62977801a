package amf.apicontract.client.platform.model.domain.api;

import java.util.List;

import amf.apicontract.client.platform.model.domain.EndPoint;
import amf.apicontract.client.platform.model.domain.Server;
import amf.core.client.platform.model.StrField;

/** Stand-in for the model library's AsyncAPI: its channels, servers and default content types. */
public class AsyncApi {

  private final StrField name;
  private final List<EndPoint> endPoints;
  private final List<Server> servers;
  private final List<StrField> contentType;

  public AsyncApi(String name, List<EndPoint> endPoints, List<Server> servers, List<StrField> contentType) {
    this.name = new StrField(name);
    this.endPoints = endPoints;
    this.servers = servers;
    this.contentType = contentType;
  }

  public StrField name() {
    return name;
  }

  public List<EndPoint> endPoints() {
    return endPoints;
  }

  public List<Server> servers() {
    return servers;
  }

  public List<StrField> contentType() {
    return contentType;
  }
}
