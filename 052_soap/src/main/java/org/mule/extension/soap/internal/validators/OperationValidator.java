/*
 * Requires an element to match one fixed qualified name, returning true on a match and otherwise
 * throwing a client fault.
 */
package org.mule.extension.soap.internal.validators;

import javax.xml.namespace.QName;

import org.mule.extension.soap.api.exception.ClientFaultException;

public class OperationValidator
    implements ElementValidator {

  private final QName operationQName;

  public OperationValidator(QName operationQName) {
    this.operationQName = operationQName;
  }

  @Override
  public boolean validate(String uri, String localName, String qName) {
    if (operationQName.getNamespaceURI().equals(uri) && operationQName.getLocalPart().equals(localName)) {
      return true;
    }
    // The message shows the received prefixed name and the expected one as local@namespace, e.g.
    // getUser@urn:users.
    throw new ClientFaultException(
                                  String.format("Unexpected wrapper element '%s' found. Expected %s", qName,
                                         operationQName.getLocalPart() + "@" + operationQName.getNamespaceURI()));
  }
}
