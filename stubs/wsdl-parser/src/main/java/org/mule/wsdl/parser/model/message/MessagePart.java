package org.mule.wsdl.parser.model.message;

import javax.xml.namespace.QName;

/** Stand-in for the maker's WSDL model: one part of a message, bound to the body, a header or an attachment. */
public class MessagePart {

  private final String name;
  private final QName elementName;
  private final QName typeName;
  private final boolean header;
  private final boolean attachment;

  public MessagePart(String name, QName elementName, QName typeName, boolean header, boolean attachment) {
    this.name = name;
    this.elementName = elementName;
    this.typeName = typeName;
    this.header = header;
    this.attachment = attachment;
  }

  public String getName() {
    return name;
  }

  public QName getElementName() {
    return elementName;
  }

  public QName getTypeName() {
    return typeName;
  }

  public boolean isHeader() {
    return header;
  }

  public boolean isAttachment() {
    return attachment;
  }
}
