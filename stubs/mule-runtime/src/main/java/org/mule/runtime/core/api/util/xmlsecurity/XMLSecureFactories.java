package org.mule.runtime.core.api.util.xmlsecurity;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/** Stand-in for the host's XML factories that don't expand external entities. */
public final class XMLSecureFactories {

  private XMLSecureFactories() {}

  /**
   * This stub ignores any settings: its factories always refuse doctypes and external access,
   * whereas the host's createDefault can enable entity expansion through system properties.
   */
  public static XMLSecureFactories createDefault() {
    return new XMLSecureFactories();
  }

  public DocumentBuilderFactory getDocumentBuilderFactory() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setExpandEntityReferences(false);
    try {
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    return factory;
  }

  public SchemaFactory getSchemaFactory(String schemaLanguage) {
    SchemaFactory factory = SchemaFactory.newInstance(schemaLanguage);
    try {
      factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    } catch (SAXException e) {
      // the factory keeps its own defaults
    }
    return factory;
  }
}
