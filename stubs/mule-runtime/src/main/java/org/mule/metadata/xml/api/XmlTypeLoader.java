package org.mule.metadata.xml.api;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.builder.TypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the host's XML type loader: the type of a global element of the collected schemas, "{namespace}name", as an
 * object of its child elements (sequence, all, choice, extended base types), repeated elements as arrays and the XML Schema
 * simple types as strings, numbers, booleans and dates.
 */
public class XmlTypeLoader {

  private static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;

  private final Map<QName, Element> elements = new HashMap<>();
  private final Map<QName, Element> types = new HashMap<>();

  public XmlTypeLoader(SchemaCollector collector) {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    for (File schema : collector.getSchemas()) {
      try {
        Element root = factory.newDocumentBuilder().parse(schema).getDocumentElement();
        String targetNamespace = root.getAttribute("targetNamespace");
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child instanceof Element && XSD.equals(child.getNamespaceURI())) {
            Element element = (Element) child;
            QName name = new QName(targetNamespace, element.getAttribute("name"));
            if ("element".equals(element.getLocalName())) {
              elements.put(name, element);
            } else if ("complexType".equals(element.getLocalName()) || "simpleType".equals(element.getLocalName())) {
              types.put(name, element);
            }
          }
        }
      } catch (Exception e) {
        throw new IllegalArgumentException("Unable to read the schema " + schema, e);
      }
    }
  }

  public Optional<MetadataType> load(String typeIdentifier) {
    Element element = elements.get(QName.valueOf(typeIdentifier));
    if (element == null) {
      return Optional.empty();
    }
    BaseTypeBuilder builder = BaseTypeBuilder.create(MetadataFormat.XML);
    return Optional.of(typeOf(builder, element, new HashSet<>()).build());
  }

  private TypeBuilder<?> typeOf(BaseTypeBuilder builder, Element element, Set<Element> visiting) {
    if (element.hasAttribute("ref")) {
      Element referenced = elements.get(resolve(element, element.getAttribute("ref")));
      return referenced == null ? builder.anyType() : typeOf(builder, referenced, visiting);
    }
    if (element.hasAttribute("type")) {
      QName type = resolve(element, element.getAttribute("type"));
      if (XSD.equals(type.getNamespaceURI())) {
        return simpleType(builder, type.getLocalPart());
      }
      Element definition = types.get(type);
      return definition == null ? builder.stringType() : typeOfDefinition(builder, definition, visiting);
    }
    Element inline = firstChild(element, "complexType");
    if (inline == null) {
      inline = firstChild(element, "simpleType");
    }
    return inline == null ? builder.stringType() : typeOfDefinition(builder, inline, visiting);
  }

  private TypeBuilder<?> typeOfDefinition(BaseTypeBuilder builder, Element definition, Set<Element> visiting) {
    if ("simpleType".equals(definition.getLocalName())) {
      Element restriction = firstChild(definition, "restriction");
      if (restriction != null && restriction.hasAttribute("base")) {
        QName base = resolve(restriction, restriction.getAttribute("base"));
        return XSD.equals(base.getNamespaceURI()) ? simpleType(builder, base.getLocalPart()) : builder.stringType();
      }
      return builder.stringType();
    }
    ObjectTypeBuilder object = builder.objectType();
    if (visiting.add(definition)) {
      addFields(builder, object, definition, visiting);
      visiting.remove(definition);
    }
    return object;
  }

  private void addFields(BaseTypeBuilder builder, ObjectTypeBuilder object, Element node, Set<Element> visiting) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!(child instanceof Element) || !XSD.equals(child.getNamespaceURI())) {
        continue;
      }
      Element element = (Element) child;
      // Attributes fall to the default branch and become no fields here, whereas the library's
      // loader keeps them.
      switch (element.getLocalName()) {
        case "element":
          String name = element.hasAttribute("name") ? element.getAttribute("name")
              : resolve(element, element.getAttribute("ref")).getLocalPart();
          TypeBuilder<?> type = typeOf(builder, element, visiting);
          // Only "unbounded" makes an array here; the library also treats a numeric maxOccurs
          // above one as repeating.
          if ("unbounded".equals(element.getAttribute("maxOccurs"))) {
            type = BaseTypeBuilder.create(MetadataFormat.XML).arrayType().of(type);
          }
          object.addField().key(name).required("1".equals(element.getAttribute("minOccurs")) || !element.hasAttribute("minOccurs"))
              .value(type);
          break;
        case "extension":
          Element base = types.get(resolve(element, element.getAttribute("base")));
          if (base != null) {
            addFields(builder, object, base, visiting);
          }
          addFields(builder, object, element, visiting);
          break;
        case "sequence":
        case "all":
        case "choice":
        case "complexContent":
          addFields(builder, object, element, visiting);
          break;
        default:
          break;
      }
    }
  }

  private TypeBuilder<?> simpleType(BaseTypeBuilder builder, String name) {
    switch (name) {
      case "int":
      case "integer":
      case "long":
      case "short":
      case "decimal":
      case "double":
      case "float":
        return builder.numberType();
      case "boolean":
        return builder.booleanType();
      case "dateTime":
        return builder.dateTimeType();
      case "date":
        return builder.dateType();
      case "base64Binary":
        return builder.binaryType();
      // Other built-in types such as byte, unsignedInt or time become strings here; the library
      // maps them to numbers and a time type.
      default:
        return builder.stringType();
    }
  }

  private Element firstChild(Element element, String localName) {
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && localName.equals(child.getLocalName())) {
        return (Element) child;
      }
    }
    return null;
  }

  private QName resolve(Element context, String prefixedName) {
    int colon = prefixedName.indexOf(':');
    String prefix = colon < 0 ? null : prefixedName.substring(0, colon);
    String namespace = context.lookupNamespaceURI(prefix);
    return new QName(namespace == null ? "" : namespace, prefixedName.substring(colon + 1));
  }
}
