package org.mule.wsdl.parser.model;

/** Stand-in for the maker's WSDL model: a binding of a port. */
public class BindingModel {

  private final String name;

  public BindingModel(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
