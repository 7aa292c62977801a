/*
 * Holds a port's name, address, binding and operation list as given, without copying or checks.
 */
package org.mule.wsdl.parser.model;

import java.util.List;

import org.mule.wsdl.parser.model.operation.OperationModel;

/** Stand-in for the maker's WSDL model: a port with its address, binding and operations. */
public class PortModel {

  private final String name;
  private final String address;
  private final BindingModel binding;
  private final List<OperationModel> operations;

  public PortModel(String name, String address, BindingModel binding, List<OperationModel> operations) {
    this.name = name;
    this.address = address;
    this.binding = binding;
    this.operations = operations;
  }

  public String getName() {
    return name;
  }

  public String getAddress() {
    return address;
  }

  public BindingModel getBinding() {
    return binding;
  }

  public List<OperationModel> getOperations() {
    return operations;
  }
}
