/*
 * Holds a type name and an XML element type alongside a parser that reads a payload stream into a
 * DOM Document through CXF StaxUtils.
 */
package org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.request;

import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.apache.cxf.staxutils.StaxUtils;
import org.w3c.dom.Document;

public class DocumentBuilder {

  private String type;
  private String xmlElementType;

  public DocumentBuilder(String type, String xmlElementType) {
    this.type = type;
    this.xmlElementType = xmlElementType;
  }

  public String getType() {
    return type;
  }

  public String getXmlElementType() {
    return xmlElementType;
  }

  /**
   * The whole stream is parsed, and the type fields play no part in parsing.
   */
  public Document createDocument(InputStream payload) throws ParserConfigurationException, XMLStreamException {
    return StaxUtils.read(payload);
  }

}
