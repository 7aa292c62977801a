/*
 * Writes the SOAP headers that Salesforce Apex calls need into a SOAPHeader, qualifying every
 * element with the namespace and prefix taken from the ServiceDefinition. build adds field
 * truncation, debugging, call options and the session header in that order, followed by package
 * versions. Debugging and package-version content comes from a user-supplied map of nested maps
 * and lists when one is given, otherwise debugging falls back to fixed defaults. With debug
 * logging on, the finished header is pretty-printed through getNodeAsXml with the session id
 * masked.
 */
package org.mule.extension.salesforce.internal.service.apex.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.Validate;
import org.mule.extension.salesforce.internal.error.exception.metadata.wsdlinvoker.SoapHeaderException;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.ServiceDefinition;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.header.HeaderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Builds the headers required to interact with Salesforce Apex calls.
 */
public class SalesForceHeaderBuilder implements HeaderBuilder {

  private static final Logger logger = LoggerFactory.getLogger(SalesForceHeaderBuilder.class);

  private static final String DEBUGGING_HEADER = "DebuggingHeader";
  private static final String DEBUG_LEVEL = "debugLevel";
  private static final String CATEGORIES = "categories";
  private static final String PACKAGE_VERSION_HEADER = "PackageVersionHeader";
  private static final String PACKAGE_VERSIONS = "packageVersions";

  /**
   * Optional map keyed by "DebuggingHeader" and "PackageVersionHeader". It may be null, and both
   * helpers then treat it as having neither key.
   */
  private final Map<String, Object> userDefinedHeaders;
  private String sessionId;

  public SalesForceHeaderBuilder(final String sessionId, Map<String, Object> userDefinedHeaders) {
    // commons-lang Validate throws IllegalArgumentException for a null or empty session id.
    Validate.notEmpty(sessionId, "The SalesForce Session ID cannot be null or empty.");
    this.sessionId = sessionId;
    this.userDefinedHeaders = userDefinedHeaders;
  }

  @Override
  public void build(final SOAPHeader header, final ServiceDefinition serviceDefinition) throws SoapHeaderException {

    String wsdlNamespace = serviceDefinition.getBaseEndpoint();
    String headerQNamePrefix = serviceDefinition.getHeaderPrefix();

    try {
      SOAPElement allowFieldTruncationHeader =
          header.addChildElement(new QName(wsdlNamespace, "AllowFieldTruncationHeader", headerQNamePrefix));
      QName allowFieldTruncation = new QName(wsdlNamespace, "allowFieldTruncation", headerQNamePrefix);
      // Field truncation is always switched on, with the text value "1".
      allowFieldTruncationHeader.addChildElement(allowFieldTruncation).addTextNode("1");

      addDebuggingHeader(header, wsdlNamespace, headerQNamePrefix);

      SOAPElement callOptions = header.addChildElement(new QName(wsdlNamespace, "CallOptions", headerQNamePrefix));
      // The client option is always written with the same fixed value.
      callOptions.addChildElement(new QName(wsdlNamespace, "client", headerQNamePrefix)).addTextNode("32.0");

      SOAPElement sessionHeader = header.addChildElement(new QName(wsdlNamespace, "SessionHeader", headerQNamePrefix));
      sessionHeader.addChildElement(new QName(wsdlNamespace, "sessionId", headerQNamePrefix)).addTextNode(sessionId);

      addPackageVersionsHeader(header, wsdlNamespace, headerQNamePrefix);

    } catch (SOAPException e) {
      throw new SoapHeaderException(e);
    }

    if (logger.isDebugEnabled()) {
      try {
        // the session id is masked so it never reaches the logs
        final String nodeAsXml = getNodeAsXml(header).replace(sessionId, "****");
        logger.debug("\n===== SOAP Headers =====\n{}", nodeAsXml);
      } catch (TransformerException e) {
        logger.debug("An error occurred while logging headers.", e);
      }
    }
  }

  /**
   * Renders a DOM node as UTF-8 XML with a declaration and a 4-space indent. External DTD and
   * stylesheet access are disabled on the factory, so transforming the node fetches nothing from
   * outside.
   */
  public static String getNodeAsXml(final Node node) throws TransformerException {
    TransformerFactory tf = TransformerFactory.newInstance();
    tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
    tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
    Transformer transformer = tf.newTransformer();

    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

    OutputStream outputStream = new ByteArrayOutputStream();
    transformer.transform(new DOMSource(node), new StreamResult(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)));
    return outputStream.toString();
  }

  /**
   * The DebuggingHeader element is always added. With a user map, debugLevel is written only when
   * present, non-null and not an empty string. Each categories entry is a map whose keys become
   * child element names; for example, {category: Apex_code, level: Finest} produces one categories
   * element holding category and level children. Without a user map, the defaults Apex_code/Info
   * and debugLevel Detail are written instead.
   */
  private void addDebuggingHeader(SOAPHeader header, String wsdlNamespace, String headerQNamePrefix) throws SOAPException {
    SOAPElement debuggingHeader = header.addChildElement(new QName(wsdlNamespace, DEBUGGING_HEADER, headerQNamePrefix));
    if (userDefinedHeaders != null && userDefinedHeaders.containsKey(DEBUGGING_HEADER)) {
      Map<String, Object> userDefinedDebuggingHeader = (Map<String, Object>) userDefinedHeaders.get(DEBUGGING_HEADER);
      if (userDefinedDebuggingHeader.containsKey(DEBUG_LEVEL) && userDefinedDebuggingHeader.get(DEBUG_LEVEL) != null
          && !"".equals(userDefinedDebuggingHeader.get(DEBUG_LEVEL))) {
        // On the user path, debugLevel comes before the categories elements, while on the default
        // path it comes after them.
        debuggingHeader.addChildElement(new QName(wsdlNamespace, DEBUG_LEVEL, headerQNamePrefix))
            .addTextNode(userDefinedDebuggingHeader.get(DEBUG_LEVEL).toString());
      }
      if (userDefinedDebuggingHeader.containsKey(CATEGORIES)) {
        List<Map<String, String>> categories = (List<Map<String, String>>) userDefinedDebuggingHeader.get(CATEGORIES);
        for (Map<String, String> category : categories) {
          SOAPElement categoriesElement =
              debuggingHeader.addChildElement(new QName(wsdlNamespace, CATEGORIES, headerQNamePrefix));
          for (Map.Entry<String, String> categoryEntry : category.entrySet()) {
            categoriesElement.addChildElement(new QName(wsdlNamespace, categoryEntry.getKey(), headerQNamePrefix))
                .addTextNode(categoryEntry.getValue());
          }
        }
      }
    } else {
      SOAPElement categories = debuggingHeader.addChildElement(new QName(wsdlNamespace, CATEGORIES, headerQNamePrefix));
      categories.addChildElement(new QName(wsdlNamespace, "category", headerQNamePrefix)).addTextNode("Apex_code");
      categories.addChildElement(new QName(wsdlNamespace, "level", headerQNamePrefix)).addTextNode("Info");

      debuggingHeader.addChildElement(new QName(wsdlNamespace, DEBUG_LEVEL, headerQNamePrefix)).addTextNode("Detail");
    }
  }

  /**
   * Adds PackageVersionHeader only when the user map has that key and the nested map has a
   * packageVersions list. Each map in the list becomes one packageVersions element whose entries
   * become named children. An empty list still produces the empty outer element.
   */
  private void addPackageVersionsHeader(SOAPHeader header, String wsdlNamespace, String headerQNamePrefix) throws SOAPException {
    if (userDefinedHeaders != null && userDefinedHeaders.containsKey(PACKAGE_VERSION_HEADER)) {
      Map<String, Object> userDefinedPackageVersionHeader =
          (Map<String, Object>) userDefinedHeaders.get(PACKAGE_VERSION_HEADER);
      if (userDefinedPackageVersionHeader.containsKey(PACKAGE_VERSIONS)) {
        List<Map<String, String>> packageVersions =
            (List<Map<String, String>>) userDefinedPackageVersionHeader.get(PACKAGE_VERSIONS);
        SOAPElement packageVersionHeader =
            header.addChildElement(new QName(wsdlNamespace, PACKAGE_VERSION_HEADER, headerQNamePrefix));
        for (Map<String, String> version : packageVersions) {
          SOAPElement versionElement =
              packageVersionHeader.addChildElement(new QName(wsdlNamespace, PACKAGE_VERSIONS, headerQNamePrefix));
          for (Map.Entry<String, String> verisionEntry : version.entrySet()) {
            versionElement.addChildElement(new QName(wsdlNamespace, verisionEntry.getKey(), headerQNamePrefix))
                .addTextNode(String.valueOf(verisionEntry.getValue()));
          }
        }
      }
    }
  }
}
