/*
 * Sends one SOAP request to a service endpoint and returns the first element of the response body
 * as an XML byte stream. A caller creates it from a ServiceDefinition, may set a header builder
 * and timeouts, and then calls invoke; those settings are read during invoke, so they must be set
 * before it. Each invoke builds a fresh message, opens a connection just for that call and closes
 * it again. Any failure, a SOAP fault included, comes out as SoapCallException.
 */
package org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.header.HeaderBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.sun.xml.ws.fault.ServerSOAPFaultException;

/**
 * Calls an operation of a SOAP service: the body given is the operation's request element, and the first element of the
 * response body is returned; a fault is raised as a {@link SoapCallException}.
 */
public class SoapClient {

  private final ServiceDefinition serviceDefinition;
  /**
   * Optional; when it is null the request goes out with an empty header.
   */
  private HeaderBuilder headerBuilder;
  /**
   * Both timeouts are in milliseconds and default to 0, which URLConnection treats as no timeout.
   */
  private int connectionTimeout;
  private int readTimeout;

  private SoapClient(ServiceDefinition serviceDefinition) {
    this.serviceDefinition = serviceDefinition;
  }

  public static SoapClient create(ServiceDefinition serviceDefinition) {
    return new SoapClient(serviceDefinition);
  }

  public void setSoapHeaderBuilder(HeaderBuilder headerBuilder) {
    this.headerBuilder = headerBuilder;
  }

  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public void setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
  }

  public InputStream invoke(CallDefinition callDefinition, InputStream body) throws SoapCallException {
    try {
      SOAPMessage request = MessageFactory.newInstance().createMessage();
      if (headerBuilder != null) {
        headerBuilder.build(request.getSOAPHeader(), serviceDefinition);
      }
      if (body != null) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // A body that contains a DOCTYPE declaration fails to parse, and that ends in
        // SoapCallException.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(body);
        // The root of the parsed document becomes the operation's request element inside the SOAP
        // body.
        request.getSOAPBody().addDocument(document);
      } else {
        // With no body, an empty element named after the operation is sent in the service
        // namespace, e.g. <tns:getAccount/>.
        request.getSOAPBody().addChildElement(callDefinition.getOperationName(), "tns", serviceDefinition.getNamespace());
      }
      // Writes the header and body changes into the message before it is sent.
      request.saveChanges();

      // Any connection opened from this URL goes through the handler, which opens a plain
      // connection for the same address and applies the timeouts as they are set at that moment.
      URL endpoint = new URL(null, serviceDefinition.getBaseEndpoint() + callDefinition.getEndpointPath(), new URLStreamHandler() {

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
          URLConnection connection = new URL(url.toString()).openConnection();
          connection.setConnectTimeout(connectionTimeout);
          connection.setReadTimeout(readTimeout);
          return connection;
        }
      });
      SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
      SOAPMessage response;
      try {
        response = connection.call(request, endpoint);
      } finally {
        // The connection is closed in finally, so it is released even when call throws.
        connection.close();
      }
      SOAPBody responseBody = response.getSOAPBody();
      // A fault becomes SoapCallException with the fault string as its message and the fault
      // wrapped as its cause.
      if (responseBody.hasFault()) {
        throw new SoapCallException(responseBody.getFault().getFaultString(),
                                    new ServerSOAPFaultException(responseBody.getFault()));
      }
      Node result = firstElement(responseBody);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // If the response body has no element child, the returned stream is empty.
      if (result != null) {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The serialized result begins with an XML declaration.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.transform(new DOMSource(result), new StreamResult(out));
      }
      return new ByteArrayInputStream(out.toByteArray());
    } catch (SoapCallException e) {
      // Rethrown as it is, so that a fault is not wrapped a second time by the general catch
      // below.
      throw e;
    } catch (Exception e) {
      throw new SoapCallException("Error calling " + callDefinition.getOperationName() + ": " + e.getMessage(), e);
    }
  }

  private Node firstElement(SOAPBody body) {
    // Text and whitespace nodes are skipped. Only the first SOAPElement is taken, and any later
    // siblings are dropped.
    for (Node child = body.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof SOAPElement) {
        return child;
      }
    }
    return null;
  }
}
