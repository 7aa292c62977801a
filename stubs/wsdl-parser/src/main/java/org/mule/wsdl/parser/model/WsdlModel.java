package org.mule.wsdl.parser.model;

import java.util.List;

/** Stand-in for the maker's WSDL model: the services of a WSDL and its imports. */
public class WsdlModel {

  private final String location;
  private final List<ServiceModel> services;

  public WsdlModel(String location, List<ServiceModel> services) {
    this.location = location;
    this.services = services;
  }

  public String getLocation() {
    return location;
  }

  public List<ServiceModel> getServices() {
    return services;
  }

  /** The service of that name, or null. */
  public ServiceModel getService(String name) {
    return services.stream().filter(service -> service.getName().equals(name)).findFirst().orElse(null);
  }
}
