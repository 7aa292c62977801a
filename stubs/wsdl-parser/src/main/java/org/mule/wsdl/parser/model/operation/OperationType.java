package org.mule.wsdl.parser.model.operation;

import org.mule.wsdl.parser.model.message.MessageModel;

/** Stand-in for the maker's WSDL model: the input or output of an operation. */
public class OperationType {

  private final MessageModel message;

  public OperationType(MessageModel message) {
    this.message = message;
  }

  public MessageModel getMessage() {
    return message;
  }
}
