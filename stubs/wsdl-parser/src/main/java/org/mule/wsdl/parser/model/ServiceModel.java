package org.mule.wsdl.parser.model;

import java.util.List;

/** Stand-in for the maker's WSDL model: a service and its ports. */
public class ServiceModel {

  private final String name;
  private final List<PortModel> ports;

  public ServiceModel(String name, List<PortModel> ports) {
    this.name = name;
    this.ports = ports;
  }

  public String getName() {
    return name;
  }

  public List<PortModel> getPorts() {
    return ports;
  }

  /** The port of that name, or null. */
  public PortModel getPort(String name) {
    return ports.stream().filter(port -> port.getName().equals(name)).findFirst().orElse(null);
  }
}
