/*
 * Accepts an element only when its namespace and local name match one of a set of allowed
 * qualified names, and otherwise raises a client fault listing the allowed local names.
 */
package org.mule.extension.soap.internal.validators;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.mule.extension.soap.api.exception.ClientFaultException;

public class AnyOperationValidator
    implements ElementValidator {

  private final Set<QName> possibleOperations;

  public AnyOperationValidator(Set<QName> possibleOperations) {
    this.possibleOperations = possibleOperations;
  }

  @Override
  public boolean validate(String uri, String localName, String qName) {
    // Both namespace and local part must match, so an empty set matches nothing and every element
    // fails.
    Optional<QName> operation =
        possibleOperations.stream().filter(operationQName -> operationQName.getNamespaceURI().equals(uri)
            && operationQName.getLocalPart().equals(localName)).findFirst();

    if (!operation.isPresent()) {
      throw new ClientFaultException(String
          .format("Schema validation error on message from client: tag name %s is not allowed. Possible tag names are: %s",
                  localName, getPossibleTagNames()));
    }
    return true;
  }

  /**
   * Joins only the local parts with commas, e.g. names a and b in different namespaces give "a,b".
   */
  private String getPossibleTagNames() {
    return possibleOperations.stream()
        .map(possibleOperation -> possibleOperation.getLocalPart())
        .collect(Collectors.joining(","));
  }
}
