package org.mule.extension.salesforce.internal.metadata.wsdlinvoker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.extensions.schema.Schema;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Helpers for WSDL DataSense: readable labels and the schemas of a WSDL as files.
 */
public final class SchemaUtils {

  private SchemaUtils() {}

  /**
   * A name as a label: words of a camel-case or snake-case name split and capitalized, "getAccount_info" gives
   * "Get Account Info".
   */
  public static String makeReadable(String name) {
    String spaced = name.replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' ').trim();
    StringBuilder readable = new StringBuilder();
    for (String word : spaced.split("\\s+")) {
      if (!word.isEmpty()) {
        readable.append(readable.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
      }
    }
    return readable.toString();
  }

  /**
   * Each schema of the WSDL's types written to a temporary file, with the namespaces declared on the WSDL copied onto it so
   * that it stands alone.
   */
  public static List<File> getSchemasAsFiles(Definition definition) throws TransformerException {
    List<File> files = new ArrayList<>();
    Types types = definition.getTypes();
    if (types == null) {
      return files;
    }
    for (Object extensibilityElement : types.getExtensibilityElements()) {
      if (extensibilityElement instanceof Schema) {
        Element schema = (Element) ((Schema) extensibilityElement).getElement().cloneNode(true);
        for (Object entry : definition.getNamespaces().entrySet()) {
          Map.Entry<?, ?> namespace = (Map.Entry<?, ?>) entry;
          String attribute = "".equals(namespace.getKey()) ? "xmlns" : "xmlns:" + namespace.getKey();
          if (!schema.hasAttribute(attribute)) {
            schema.setAttribute(attribute, String.valueOf(namespace.getValue()));
          }
        }
        File file;
        try {
          file = File.createTempFile("schema", ".xsd");
        } catch (IOException e) {
          throw new TransformerException("Unable to write the schema of the WSDL", e);
        }
        file.deleteOnExit();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(schema), new StreamResult(file));
        files.add(file);
      }
    }
    return files;
  }
}
