/*
 * Collects every schema reachable from a WSDL into a map from a location key to the schema's
 * serialized text. addDocument parses each document once, follows wsdl:import locations
 * recursively and hands each inline xsd:schema to addSchema. A document whose root is itself a
 * schema is stored whole under its own location. addSchema copies in the namespace declarations
 * the schema inherits from enclosing elements, serializes it, and then sends each child carrying
 * schemaLocation back into addDocument. One visited set, shared by the whole walk, ends cycles and
 * skips documents that were already read.
 */
package org.mule.extension.soap.internal.parsers;

import static javax.xml.XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
import static javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mule.extension.soap.api.exception.ValidatorInitializationException;
import org.mule.extension.soap.internal.transport.WsdlResourceLocator;
import org.mule.runtime.core.api.util.xmlsecurity.XMLSecureFactories;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Also gathers the schemas: those inline in the types of the WSDL and of the WSDLs it imports, each with the namespace
 * declarations in scope, and the schema documents they import or include, fetched through the same locator.
 */
public class SchemaValidationEnabledWsdlParser extends WsdlParser {

  /**
   * WSDL 1.1 namespace; only import elements in this namespace are followed as WSDL imports.
   */
  private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

  public SchemaValidationEnabledWsdlParser(String serviceName, String servicePort) {
    super(serviceName, servicePort);
  }

  @Override
  protected Map<String, String> parseSchemas(String location, WsdlResourceLocator resourceLocator) {
    // The LinkedHashMap keeps discovery order: a WSDL's imported documents come first, then its
    // inline schemas, and each schema is stored ahead of the documents it references.
    Map<String, String> schemas = new LinkedHashMap<>();
    addDocument(location, resourceLocator, schemas, new HashSet<>());
    return schemas;
  }

  /**
   * visited holds resolved location strings, so a location seen before returns at once. This ends
   * import cycles, and a document imported from two places is fetched and parsed only once.
   */
  private void addDocument(String location, WsdlResourceLocator locator, Map<String, String> schemas, Set<String> visited) {
    if (!visited.add(location)) {
      return;
    }
    Element root;
    try {
      // Bytes come from the same locator used for the WSDL model, and the location is passed as
      // the document's system id. Any fetch or parse failure becomes a
      // ValidatorInitializationException that names the location.
      root = XMLSecureFactories.createDefault().getDocumentBuilderFactory().newDocumentBuilder()
          .parse(new ByteArrayInputStream(locator.getWsdl(location)), location).getDocumentElement();
    } catch (Exception e) {
      throw new ValidatorInitializationException("Error reading " + location, e);
    }
    // A standalone schema document (root in the XML Schema namespace) is stored under its own
    // location, which is also the base for resolving its schemaLocation references.
    if (W3C_XML_SCHEMA_NS_URI.equals(root.getNamespaceURI())) {
      addSchema(location, location, root, locator, schemas, visited);
      return;
    }
    // getElementsByTagNameNS searches all descendants in document order. An import without a
    // location attribute yields an empty string and is skipped.
    NodeList imports = root.getElementsByTagNameNS(WSDL_NS, "import");
    for (int i = 0; i < imports.getLength(); i++) {
      String importLocation = ((Element) imports.item(i)).getAttribute("location");
      if (!importLocation.isEmpty()) {
        // A relative import location is resolved against the importing document's location before
        // it is fetched and checked against visited.
        addDocument(org.mule.wsdl.parser.WsdlParser.resolve(location, importLocation), locator, schemas, visited);
      }
    }
    // Inline schemas get keys such as service.wsdl#types1 and service.wsdl#types2, numbered from
    // one in document order. Their references resolve against the WSDL's own location.
    NodeList inline = root.getElementsByTagNameNS(W3C_XML_SCHEMA_NS_URI, "schema");
    for (int i = 0; i < inline.getLength(); i++) {
      addSchema(location + "#types" + (i + 1), location, (Element) inline.item(i), locator, schemas, visited);
    }
  }

  private void addSchema(String key, String base, Element schema, WsdlResourceLocator locator, Map<String, String> schemas,
                         Set<String> visited) {
    // Walks from the schema's parent up to the document element and copies each xmlns declaration
    // whose prefix the schema does not already declare. The nearest ancestor is visited first, so
    // its binding wins over an outer one with the same prefix. Without this, the serialized schema
    // would lose prefixes it uses but that were declared on wsdl:definitions.
    for (Node ancestor = schema.getParentNode(); ancestor instanceof Element; ancestor = ancestor.getParentNode()) {
      NamedNodeMap attributes = ancestor.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        Attr attribute = (Attr) attributes.item(i);
        if (XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())
            && !schema.hasAttributeNS(XMLNS_ATTRIBUTE_NS_URI, attribute.getLocalName())) {
          schema.setAttributeNS(XMLNS_ATTRIBUTE_NS_URI, attribute.getName(), attribute.getValue());
        }
      }
    }
    // The schema is stored before its references are followed, so it appears in the map ahead of
    // the documents it imports or includes.
    schemas.put(key, serialize(schema));
    // Only direct children are checked. Any XML Schema element child with schemaLocation is
    // followed, and a relative value is resolved against base.
    for (Node child = schema.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && W3C_XML_SCHEMA_NS_URI.equals(child.getNamespaceURI())
          && ((Element) child).hasAttribute("schemaLocation")) {
        String schemaLocation = ((Element) child).getAttribute("schemaLocation");
        addDocument(org.mule.wsdl.parser.WsdlParser.resolve(base, schemaLocation), locator, schemas, visited);
      }
    }
  }

  /**
   * Writes the element without an XML declaration, so the stored text starts at the schema
   * element. A transformer failure becomes a ValidatorInitializationException.
   */
  private String serialize(Element schema) {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(schema), new StreamResult(writer));
      return writer.toString();
    } catch (Exception e) {
      throw new ValidatorInitializationException("Error reading schema", e);
    }
  }
}
