/*
 * Collects metadata keys from WSDL documents and then resolves the input and output metadata types
 * of the operation a key names. addMetadata reads each WSDL and passes its bindings to a
 * BindingHelper, which fills the shared key set and the key-to-URL map. getInputMetaData and
 * getOutputMetaData look the WSDL URL up in that map, so a key must be registered by addMetadata
 * before it can be resolved. Each resolve call reads the WSDL again, finds the operation by name
 * across the bindings, and loads a type for every message part from the WSDL's schemas.
 */
package org.mule.extension.salesforce.internal.datasense.wsdlinvoker;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.catalog.CatalogWSDLLocator;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.binding.BindingHelper;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.binding.DefaultBindingHelper;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.exception.WsdlDatasenseException;
import org.mule.extension.salesforce.internal.service.util.URIUtil;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.xml.api.SchemaCollector;
import org.mule.metadata.xml.api.XmlTypeLoader;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;

public class WsdlDatasenseParser {

  /**
   * Keys build up across every addMetadata call; the set drops a key that equals one already
   * added.
   */
  private final Set<MetadataKey> metaDataKeys = new HashSet<>();
  /**
   * Maps the composed string key "endpoint||operation" to its WSDL URL; lookups use the exact
   * string the caller passes to the metadata methods.
   */
  private final Map<String, URL> metaDataKeysUrls = new HashMap<>();

  /**
   * Created once when the class loads; a failure raises ExceptionInInitializerError, which leaves
   * the class unusable.
   */
  private static final WSDLFactory factory;

  static {
    try {
      factory = WSDLFactory.newInstance();
    } catch (WSDLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Uses DefaultBindingHelper to decide how bindings become keys.
   */
  public void addMetadata(final Iterable<URL> wsdlURLs, final String suffix) throws WsdlDatasenseException {
    addMetadata(wsdlURLs, suffix, new DefaultBindingHelper());
  }

  public void addMetadata(final Iterable<URL> wsdlURLs, final String suffix,
                          final BindingHelper helper) throws WsdlDatasenseException {

    // The suffix is added after a space only when it is not blank: "v2" gives " v2", while null or
    // "  " gives "".
    String nonNullSuffix = StringUtils.isNotBlank(suffix) ? " " + suffix : "";

    for (URL wsdlURL : wsdlURLs) {
      try {

        // A URL whose string is not a valid URI throws URISyntaxException, which is wrapped below.
        URI wsdlURI = new URI(wsdlURL.toString());

        String name = URIUtil.getName(wsdlURI.toString());

        // With no name, falls back to the last segment of the path, e.g. "/a/b/service.wsdl" gives
        // "service.wsdl".
        if (StringUtils.isBlank(name)) {
          String[] path = URIUtil.getPath(wsdlURI.toString()).split("/");
          name = path[path.length - 1];
        }

        // Drops any directory and the extension, so "service.wsdl" becomes "service".
        String wsdlName = FilenameUtils.getBaseName(name);
        String firstLevelLabel = SchemaUtils.makeReadable(wsdlName) + nonNullSuffix;


        // Reads the WSDL through CXF's catalog-aware locator, built from the URI string.
        Definition wsdlDefinition = factory.newWSDLReader().readWSDL(new CatalogWSDLLocator(wsdlURI.toString()));

        Map<QName, Binding> bindings = getBindingsFromWsdlDefinition(wsdlDefinition);

        helper.addMetadataForBinding(metaDataKeys, metaDataKeysUrls, wsdlDefinition, wsdlName, firstLevelLabel, bindings);


      } catch (URISyntaxException | WSDLException e) {
        throw new WsdlDatasenseException(e);
      }
    }
  }

  public Set<MetadataKey> getMetaDataKeys() {
    return metaDataKeys;
  }

  public Map<String, MetadataType> getInputMetaData(final String stringKey) throws WsdlDatasenseException {
    // Splits on the regex form of "||", e.g. "Endpoint||create" gives ["Endpoint", "create"]; a
    // key without the separator fails at index 1.
    String[] keyParts = stringKey.split(BindingHelper.ESCAPED_COMPOSED_KEY_SEPARATOR);
    MetadataKey key = MetadataKeyBuilder.newKey(keyParts[0]).withChild(MetadataKeyBuilder.newKey(keyParts[1])).build();
    URL wsdlUrl = metaDataKeysUrls.get(stringKey);
    // The single child of the rebuilt key carries keyParts[1], so this is the operation name.
    String operationName = Iterables.getOnlyElement(key.getChilds()).getId();
    try {

      // Builds its own factory and reads the WSDL straight from the URL string, without the
      // catalog locator that addMetadata uses.
      WSDLFactory factory = WSDLFactory.newInstance();
      WSDLReader wsdlReader = factory.newWSDLReader();
      Definition wsdlDefinition = wsdlReader.readWSDL(wsdlUrl.toString());

      // The schema files are passed on so that createMetaData can load each part's element type.
      List<File> schemas = SchemaUtils.getSchemasAsFiles(wsdlDefinition);
      Operation operation = getOperationFromWsdl(wsdlDefinition, operationName);
      Message message = getInputMessage(operation);

      // The parts are keyed by part name, and the returned map keeps those names.
      Map<String, Part> parts = message.getParts();

      return getStringMetaDataMap(key, schemas, parts);
    } catch (TransformerException | WSDLException e) {
      throw new WsdlDatasenseException("Problem reading schemas from wsdl definition", e);
    }
  }


  private Map<String, MetadataType> getStringMetaDataMap(MetadataKey key, List<File> schemas, Map<String, Part> parts) {
    // transformValues returns a lazy view, so each read of a value runs createMetaData again; null
    // parts give an empty map.
    return Maps.transformValues((Map<String, Part>) MoreObjects.firstNonNull(parts, ImmutableMap.of()),
                                part -> createMetaData(schemas, part, key));
  }

  public Map<String, MetadataType> getOutputMetaData(final String stringKey) throws WsdlDatasenseException {
    String[] keyParts = stringKey.split(BindingHelper.ESCAPED_COMPOSED_KEY_SEPARATOR);
    MetadataKey key = MetadataKeyBuilder.newKey(keyParts[0]).withChild(MetadataKeyBuilder.newKey(keyParts[1])).build();
    URL wsdlUrl = metaDataKeysUrls.get(stringKey);
    String operationName = Iterables.getOnlyElement(key.getChilds()).getId();
    try {

      WSDLFactory factory = WSDLFactory.newInstance();
      WSDLReader wsdlReader = factory.newWSDLReader();
      Definition wsdlDefinition = wsdlReader.readWSDL(wsdlUrl.toString());

      List<File> schemas = SchemaUtils.getSchemasAsFiles(wsdlDefinition);
      Operation operation = getOperationFromWsdl(wsdlDefinition, operationName);
      Message message = getOutputMessage(operation);

      // One-way operations or outputs without parts yield an empty map instead of failing.
      if (message != null && message.getParts() != null) {
        Map<String, Part> parts = message.getParts();
        return getStringMetaDataMap(key, schemas, parts);
      } else {
        return ImmutableMap.of();
      }

    } catch (TransformerException | WSDLException e) {
      throw new WsdlDatasenseException("Problem reading schemas from wsdl definition", e);
    }
  }

  private Message getInputMessage(Operation operation) {
    // Expects every operation to declare an input.
    return operation.getInput().getMessage();
  }

  private Message getOutputMessage(Operation operation) {
    Output output = operation.getOutput();
    // Returns null for an operation with no output, which getOutputMetaData handles.
    return output != null ? output.getMessage() : null;
  }

  private Operation getOperationFromWsdl(Definition wsdlDefinition, String operationName) {
    Map<QName, Binding> bindings = getBindingsFromWsdlDefinition(wsdlDefinition);

    Set<QName> qNames = bindings.keySet();

    // the bindings of the definition are searched in turn for one holding the operation
    BindingOperation bindingOperation = null;
    // The first binding in the map's iteration order that holds the name wins; the null input and
    // output names make the match by operation name alone.
    for (QName qName : qNames) {
      Binding binding = bindings.get(qName);

      bindingOperation = binding.getBindingOperation(operationName, null, null);
      if (bindingOperation != null) {
        break;
      }
    }

    // An operation name that no binding holds leaves bindingOperation null at this point.
    return bindingOperation.getOperation();
  }


  private Map<QName, Binding> getBindingsFromWsdlDefinition(Definition wsdlDefinition) {
    return wsdlDefinition.getBindings();
  }


  private MetadataType createMetaData(final List<File> schemas, final Part part, final MetadataKey key) {
    // The part is resolved through the element it refers to, not through a type attribute.
    QName elementName = part.getElementName();
    SchemaCollector schemaCollector = SchemaCollector.getInstance();
    // The collector receives every schema file from the WSDL, so types defined across several
    // schemas can be resolved.
    schemas.forEach(schemaCollector::addSchema);
    XmlTypeLoader xmlTypeLoader = new XmlTypeLoader(schemaCollector);
    // Looks the type up by the QName string form "{namespace}localName"; get() throws when no type
    // is found.
    Optional<MetadataType> root = xmlTypeLoader.load(elementName.toString());
    return root.get();
  }


}
