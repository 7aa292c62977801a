package org.mule.wsdl.parser.model.message;

import java.util.List;

/** Stand-in for the maker's WSDL model: a message and its parts in order. */
public class MessageModel {

  private final String name;
  private final List<MessagePart> parts;

  public MessageModel(String name, List<MessagePart> parts) {
    this.name = name;
    this.parts = parts;
  }

  public String getName() {
    return name;
  }

  public List<MessagePart> getParts() {
    return parts;
  }
}
