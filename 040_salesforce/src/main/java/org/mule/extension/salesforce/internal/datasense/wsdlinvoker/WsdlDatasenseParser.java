/*
 * Reads WSDL documents and hands their bindings to a BindingHelper, which records metadata keys
 * and the WSDL URL for each key. Later, the input or output message parts of a keyed operation are
 * turned into metadata types loaded from the WSDL's schemas. addMetadata must run before either
 * lookup, because the lookups re-read the WSDL found in metaDataKeysUrls under the full key
 * string. Key strings are split on "||" into a parent id and an operation name. The two
 * collections on the instance grow with each addMetadata call.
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

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.catalog.CatalogWSDLLocator;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.binding.BindingHelper;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.binding.DefaultBindingHelper;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.exception.WsdlDatasenseException;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.xml.SchemaCollector;
import org.mule.metadata.xml.XmlTypeLoader;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;

public class WsdlDatasenseParser {

  /**
   * Created once when the class loads; a WSDLException at that point becomes
   * ExceptionInInitializerError and leaves the class unusable.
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
   * Returned directly by getMetaDataKeys, so callers see keys added later.
   */
  private final Set<MetadataKey> metaDataKeys = new HashSet<>();
  /**
   * Links a full key string to the WSDL it came from, so that WSDL can be read again when its
   * metadata is requested.
   */
  private final Map<String, URL> metaDataKeysUrls = new HashMap<>();

  public void addMetadata(final Iterable<URL> wsdlURLs, final String suffix) throws WsdlDatasenseException {
    addMetadata(wsdlURLs, suffix, new DefaultBindingHelper());
  }

  /**
   * Saves the metadata keys for the given wsdl
   *
   * @param wsdlURLs url of the wsdl location
   * @param suffix suffix added to the key names
   */
  public void addMetadata(final Iterable<URL> wsdlURLs, final String suffix, final BindingHelper helper)
      throws WsdlDatasenseException {
    // A blank or null suffix adds nothing; "v2" becomes " v2" after the readable WSDL name.
    String nonNullSuffix = StringUtils.isNotBlank(suffix) ? " " + suffix : "";
    for (URL wsdlURL : wsdlURLs) {
      try {
        URI wsdlURI = new URI(wsdlURL.toString());
        // When the name is blank, the path is split on "/" instead; Java's split drops trailing
        // empty strings, so "/services/ws/" yields "ws".
        String name = URIUtil.getName(wsdlURI.toString());
        if (StringUtils.isBlank(name)) {
          String[] path = URIUtil.getPath(wsdlURI.toString()).split("/");
          name = path[path.length - 1];
        }
        // Removes the extension, so "account.wsdl" becomes "account".
        String wsdlName = FilenameUtils.getBaseName(name);
        String firstLevelLabel = SchemaUtils.makeReadable(wsdlName) + nonNullSuffix;

        // A fresh reader from the shared factory is used for each WSDL.
        Definition wsdlDefinition = factory.newWSDLReader().readWSDL(new CatalogWSDLLocator(wsdlURI.toString()));

        Map<QName, Binding> bindings = getBindingsFromWsdlDefinition(wsdlDefinition);
        // Add metadata for a single wsdl binding
        helper.addMetadataForBinding(metaDataKeys, metaDataKeysUrls, wsdlDefinition, wsdlName, firstLevelLabel, bindings);
      } catch (URISyntaxException | WSDLException e) {
        // One bad URL stops the loop, but keys already added from earlier URLs remain in both
        // collections.
        throw new WsdlDatasenseException(e);
      }
    }
  }

  /**
   * @return the generated metadata keys for the operations of the wsdls added through
   *         {@link WsdlDatasenseParser#addMetadata(Iterable, String)} and {@link WsdlDatasenseParser#addMetadata(Iterable, String, BindingHelper)}
   */
  public Set<MetadataKey> getMetaDataKeys() {
    return metaDataKeys;
  }

  /**
   * @param stringKey {@link MetadataKey}'s id
   * @return a map containing the metadata for the input parameters of the operation associated with the key parameter
   */
  public Map<String, MetadataType> getInputMetaData(final String stringKey) throws WsdlDatasenseException {
    // "Parent||op" splits into ["Parent", "op"] and is rebuilt as a two-level key whose single
    // child id is the operation name.
    String[] keyParts = stringKey.split("\\|\\|");
    MetadataKey key = MetadataKeyBuilder.newKey(keyParts[0]).withChild(MetadataKeyBuilder.newKey(keyParts[1])).build();

    URL wsdlUrl = metaDataKeysUrls.get(stringKey);
    String operationName = Iterables.getOnlyElement(key.getChilds()).getId();

    try {
      WSDLFactory factory = WSDLFactory.newInstance();
      WSDLReader wsdlReader = factory.newWSDLReader();
      Definition wsdlDefinition = wsdlReader.readWSDL(wsdlUrl.toString());
      // These schema files are used to load the type of every part of the message.
      List<File> schemas = SchemaUtils.getSchemasAsFiles(wsdlDefinition);
      final Operation operation = getOperationFromWsdl(wsdlDefinition, operationName);
      Message message = getInputMessage(operation);

      Map<String, Part> parts = message.getParts();

      return getStringMetaDataMap(key, schemas, parts);
    } catch (TransformerException | WSDLException e) {
      throw new WsdlDatasenseException("Problem reading schemas from wsdl definition", e);
    }
  }

  private Map<String, MetadataType> getStringMetaDataMap(final MetadataKey key,
                                                         final List<File> schemas, final Map<String, Part> parts) {
    // A null parts map is treated as empty. The returned map is a lazy view, so a part's type is
    // loaded each time its entry is read.
    return Maps.transformValues(MoreObjects.firstNonNull(parts, ImmutableMap.<String, Part>of()),
                                value -> createMetaData(schemas, value, key));
  }

  /**
   * @param stringKey {@link MetadataKey}'s id
   * @return a map containing the metadata for the output parameters of the operation associated with the key parameter
   */
  public Map<String, MetadataType> getOutputMetaData(final String stringKey) throws WsdlDatasenseException {
    String[] keyParts = stringKey.split("\\|\\|");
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
      // An operation with no output, or an output message without parts, gives an empty map
      // instead of an error.
      if (message == null || message.getParts() == null) {
        return ImmutableMap.of();
      } else {
        Map<String, Part> parts = message.getParts();
        return getStringMetaDataMap(key, schemas, parts);
      }

    } catch (TransformerException | WSDLException e) {
      throw new WsdlDatasenseException("Problem reading schemas from wsdl definition", e);
    }
  }

  private Message getInputMessage(final Operation operation) {
    return operation.getInput().getMessage();
  }

  private Message getOutputMessage(final Operation operation) {
    Output output = operation.getOutput();
    // Null when the operation has no output element; the caller checks for this.
    return output != null ? output.getMessage() : null;
  }

  private Operation getOperationFromWsdl(final Definition wsdlDefinition, final String operationName) {
    Map<QName, Binding> bindings = getBindingsFromWsdlDefinition(wsdlDefinition);
    Set<QName> qNames = bindings.keySet();
    // The bindings are searched in turn for one holding the operation.
    BindingOperation bindingOperation = null;
    // The first binding holding the operation name ends the search, so when names repeat, the
    // map's iteration order decides which binding is used.
    for (QName qName : qNames) {
      Binding binding = bindings.get(qName);
      // Null input and output names let the operation match by its name alone.
      bindingOperation = binding.getBindingOperation(operationName, null, null);
      if (bindingOperation != null) {
        break;
      }
    }
    return bindingOperation.getOperation();
  }

  private Map<QName, Binding> getBindingsFromWsdlDefinition(final Definition wsdlDefinition) {
    return wsdlDefinition.getBindings();
  }

  private MetadataType createMetaData(final List<File> schemas, final Part part, final MetadataKey key) {
    // The part's element QName as a string, "{namespace}local", is the id the loader looks up.
    QName elementName = part.getElementName();
    SchemaCollector schemaCollector = SchemaCollector.getInstance();
    // On every call, all schema files are added to the collector from getInstance before a loader
    // is built over it.
    schemas.forEach(schemaCollector::addSchema);
    XmlTypeLoader xmlTypeLoader = new XmlTypeLoader(schemaCollector);
    Optional<MetadataType> root = xmlTypeLoader.load(elementName.toString());

    return root.get();
  }
}
