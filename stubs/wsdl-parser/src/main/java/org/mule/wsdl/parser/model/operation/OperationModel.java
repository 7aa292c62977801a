package org.mule.wsdl.parser.model.operation;

/** Stand-in for the maker's WSDL model: an operation of a binding with its SOAP action and input. */
public class OperationModel {

  private final String name;
  private final String soapAction;
  private final OperationType inputType;

  public OperationModel(String name, String soapAction, OperationType inputType) {
    this.name = name;
    this.soapAction = soapAction;
    this.inputType = inputType;
  }

  public String getName() {
    return name;
  }

  public String getSoapAction() {
    return soapAction;
  }

  public OperationType getInputType() {
    return inputType;
  }
}
