/*
 * Parses each request whole into a DOM and hands it to the subclass. Nothing here checks the HTTP
 * method, the SOAP action or a session, while the real API authenticates each call itself.
 */
package sfserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for a SOAP endpoint of the API: reads the envelope (headers by name, the operation element loaded into the WSC
 * request class), lets the subclass answer, and writes the answer (a WSC response class) or the fault.
 */
public abstract class SoapEndpoint implements HttpHandler {

  static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
  static final String XSI_NS = XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;
  static final String XSD_NS = XMLConstants.W3C_XML_SCHEMA_NS_URI;

  private final String namespace;
  private final String faultNamespace;

  protected SoapEndpoint(String namespace, String faultNamespace) {
    this.namespace = namespace;
    this.faultNamespace = faultNamespace;
  }

  /** One request: the operation's name, its element and the headers. */
  protected class Call {
    public final String operation;
    private final Element body;
    private final Element header;
    public final HttpExchange exchange;

    Call(String operation, Element body, Element header, HttpExchange exchange) {
      this.operation = operation;
      this.body = body;
      this.header = header;
      this.exchange = exchange;
    }

    /** The operation element read into the given WSC request class. */
    public <T extends XMLizable> T request(T element) {
      return load(body, element);
    }

    /** The header of this name read into the given WSC header class; null when the request has none. */
    public <T extends XMLizable> T header(String name, T element) {
      if (header == null) {
        return null;
      }
      for (Node child = header.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child instanceof Element && name.equals(child.getLocalName())) {
          return load((Element) child, element);
        }
      }
      return null;
    }
  }

  /** The answer to a call: a WSC response element, written as "{operation}Response". */
  protected abstract XMLizable answer(Call call) throws Exception;

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    int status = 200;
    try (InputStream in = exchange.getRequestBody()) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Document document = factory.newDocumentBuilder().parse(in);
      Element envelope = document.getDocumentElement();
      Element header = child(envelope, "Header");
      Element operation = firstElement(child(envelope, "Body"));
      Call call = new Call(operation.getLocalName(), operation, header, exchange);
      XMLizable answer;
      try {
        answer = answer(call);
      } catch (Fault fault) {
        status = 500;
        writeFault(reply, fault);
        answer = null;
      }
      // When answer returns null without throwing a Fault, the reply is an empty body with status
      // 200. The real API always sends an envelope for a successful call.
      if (answer != null) {
        XmlOutputStream out = start(reply);
        answer.write(new QName(namespace, call.operation + "Response"), out, new TypeMapper());
        end(out);
      }
    } catch (Exception e) {
      reply.reset();
      status = 500;
      writeFault(reply, Fault.unexpected(String.valueOf(e)));
    }
    byte[] bytes = reply.toByteArray();
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private XmlOutputStream start(OutputStream reply) throws IOException {
    XmlOutputStream out = new XmlOutputStream(reply, false);
    out.startDocument();
    out.setPrefix("soapenv", SOAP_NS);
    out.setPrefix("xsd", XSD_NS);
    out.setPrefix("xsi", XSI_NS);
    out.setPrefix("sf", faultNamespace);
    out.writeStartTag(SOAP_NS, "Envelope");
    out.writeStartTag(SOAP_NS, "Body");
    return out;
  }

  private void end(XmlOutputStream out) throws IOException {
    out.writeEndTag(SOAP_NS, "Body");
    out.writeEndTag(SOAP_NS, "Envelope");
    out.endDocument();
    out.close();
  }

  private void writeFault(OutputStream reply, Fault fault) throws IOException {
    XmlOutputStream out = start(reply);
    String code = fault.getFault().getExceptionCode().toString();
    String type = fault.getFault().getClass().getSimpleName();
    out.writeStartTag(SOAP_NS, "Fault");
    out.writeStringElement("", "faultcode", "sf:" + code);
    out.writeStringElement("", "faultstring", code + ": " + fault.getFault().getExceptionMessage());
    out.writeStartTag("", "detail");
    out.writeStartTag(faultNamespace, type);
    out.writeAttribute(XSI_NS, "type", "sf:" + type);
    out.writeStringElement(faultNamespace, "exceptionCode", code);
    out.writeStringElement(faultNamespace, "exceptionMessage", fault.getFault().getExceptionMessage());
    out.writeEndTag(faultNamespace, type);
    out.writeEndTag("", "detail");
    out.writeEndTag(SOAP_NS, "Fault");
    end(out);
  }

  /** Loads an element into a WSC class, with the namespaces declared around it copied onto it. */
  private static <T extends XMLizable> T load(Element element, T target) {
    try {
      Element copy = (Element) element.cloneNode(true);
      for (Node at = element.getParentNode(); at instanceof Element; at = at.getParentNode()) {
        NamedNodeMap attributes = at.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
          Attr attribute = (Attr) attributes.item(i);
          if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())
              && !copy.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attribute.getLocalName())) {
            copy.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attribute.getName(), attribute.getValue());
          }
        }
      }
      StringWriter xml = new StringWriter();
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(copy), new StreamResult(xml));
      XmlInputStream in = new XmlInputStream();
      in.setInput(new ByteArrayInputStream(xml.toString().getBytes("UTF-8")), "UTF-8");
      target.load(in, new TypeMapper());
      return target;
    } catch (Exception e) {
      throw Fault.unexpected("Unable to read " + element.getLocalName() + ": " + e);
    }
  }

  private static Element child(Element parent, String localName) {
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && localName.equals(child.getLocalName())) {
        return (Element) child;
      }
    }
    return null;
  }

  private static Element firstElement(Element parent) {
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        return (Element) child;
      }
    }
    throw Fault.unexpected("empty SOAP body");
  }
}
