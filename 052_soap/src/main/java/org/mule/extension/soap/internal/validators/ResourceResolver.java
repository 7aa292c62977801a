/*
 * Resolves imports and includes found while compiling schemas by serving them from an in-memory
 * map of location to schema text. The constructor parses each schema once to read its
 * targetNamespace and groups the schemas by it. resolveResource then picks an entry from the
 * matching group by comparing the last path segment of the requested systemId.
 */
package org.mule.extension.soap.internal.validators;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.core.api.util.xmlsecurity.XMLSecureFactories;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

class ResourceResolver implements LSResourceResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(ResourceResolver.class);
  private static final XMLSecureFactories XML_SECURE_FACTORIES = XMLSecureFactories.createDefault();
  private static final String NO_NAMESPACE = "NO_NAMESPACE";
  /**
   * Keyed by target namespace, or by NO_NAMESPACE for schemas that have none or could not be
   * parsed; the input map's iteration order is kept within each group.
   */
  private Map<String, List<LSInput>> schemaByTargetNamespace;

  public ResourceResolver(Map<String, String> schemas) {
    schemaByTargetNamespace = getSchemasByTargetNamespace(schemas);
  }

  @Override
  public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
    // A request with a namespace needs a known namespace, while one without a namespace needs a
    // systemId and is looked up among schemas that have no target namespace; anything else throws.
    if (!StringUtils.isEmpty(namespaceURI) && schemaByTargetNamespace.containsKey(namespaceURI)) {
      return resolveResourceForNamespace(schemaByTargetNamespace.get(namespaceURI), namespaceURI, systemId, baseURI);
    } else if (StringUtils.isEmpty(namespaceURI) && !StringUtils.isEmpty(systemId)) {
      return resolveResourceForNamespace(schemaByTargetNamespace.get(NO_NAMESPACE), namespaceURI, systemId, baseURI);
    }
    throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Unable to load resource %s",
        !StringUtils.isEmpty(namespaceURI) ? namespaceURI : baseURI));
  }

  /**
   * Returns the root element's targetNamespace, an empty string when the attribute is absent, or
   * null when the text cannot be parsed.
   */
  protected static String getTargetNamespace(String schema) {
    try {
      Document document = XML_SECURE_FACTORIES.getDocumentBuilderFactory().newDocumentBuilder()
          .parse(IOUtils.toInputStream(schema));
      Element element = document.getDocumentElement();
      return element.getAttribute("targetNamespace");
    } catch (Exception e) {
      LOGGER.warn("Unexpected Error searching the targetNamespace of.", e);
    }
    return null;
  }

  private Map<String, List<LSInput>> getSchemasByTargetNamespace(Map<String, String> schemasMap) {
    Map<String, List<LSInput>> result = new LinkedHashMap<>();
    for (Map.Entry<String, String> schema : schemasMap.entrySet()) {
      // Only the file name is kept as systemId, e.g. "xsd/common/types.xsd" gives "types.xsd",
      // while the full key is passed along as well.
      String systemId = schema.getKey().substring(schema.getKey().lastIndexOf('/') + 1);
      String targetNamespace = getTargetNamespace(schema.getValue());
      String key = StringUtils.isEmpty(targetNamespace) ? NO_NAMESPACE : targetNamespace;
      result.computeIfAbsent(key, value -> new LinkedList<>())
          .add(new LSInputImpl(systemId, schema.getKey(), schema.getValue()));
    }
    return result;
  }

  private LSInput resolveResourceForNamespace(List<LSInput> domInputs, String namespaceURI, String systemId, String baseUri) {
    if (domInputs != null) {
      for (LSInput domInput : domInputs) {
        // A null systemId takes the first entry of the group; otherwise the file names must match
        // exactly, and a missing group or no match throws.
        if (systemId != null && !systemId.substring(systemId.lastIndexOf('/') + 1).equals(domInput.getSystemId())) {
          continue;
        }
        return domInput;
      }
    }
    throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Unable to load resource %s",
        !StringUtils.isEmpty(namespaceURI) ? namespaceURI : systemId));
  }
}
