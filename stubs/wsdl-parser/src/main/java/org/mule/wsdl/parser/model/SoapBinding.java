package org.mule.wsdl.parser.model;

import org.mule.wsdl.parser.model.version.SoapVersion;

/** Stand-in for the maker's WSDL model: a SOAP 1.1 or 1.2 binding. */
public class SoapBinding extends BindingModel {

  private final SoapVersion version;

  public SoapBinding(String name, SoapVersion version) {
    super(name);
    this.version = version;
  }

  public SoapVersion getVersion() {
    return version;
  }
}
