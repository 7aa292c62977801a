package org.mule.extension.salesforce.internal.metadata.wsdlinvoker;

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
import org.apache.commons.lang.StringUtils;
import org.apache.cxf.wsdl11.CatalogWSDLLocator;
import org.mule.extension.salesforce.internal.error.exception.metadata.wsdlinvoker.WsdlDatasenseException;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.binding.BindingHelper;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.binding.DefaultBindingHelper;
import org.mule.extension.salesforce.internal.service.util.URIUtil;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.xml.api.SchemaCollector;
import org.mule.metadata.xml.api.XmlTypeLoader;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;

/**
 * This class handles the metadata wsdl parsing: it reads the wsdl definitions and their schemas.
 *
 * It has two responsibilities:
 * <ol>
 *    <li>Build the metaDataKey list</li>
 *    <li>Parse a metaDataKey to create metadata to be represented in the mule query UI</li>
 * </ol>
 *
 * <code>addMetadata()</code> parses each given wsdl, collects its operations as meta data keys and stores the wsdl url
 * for each composed key.
 */
public class WsdlDatasenseParser {

  /**
   * Built once per class load. If the factory cannot be created, the class fails to initialise and
   * every later use of it fails too.
   */
  private static final WSDLFactory factory;

  private final Set<MetadataKey> metaDataKeys = new HashSet<>();

  /**
   * Keyed by the composed string "endpointPath||operationName" that BindingHelper produces. The
   * metadata getters look up the unsplit key they receive, so both formats must match exactly.
   */
  private final Map<String, URL> metaDataKeysUrls = new HashMap<>();

  static {
    try {
      factory = WSDLFactory.newInstance();
    } catch (WSDLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Adds new wsdls using the default binding helper.
   *
   * @param wsdlURLs the wsdl files to add.
   * @throws WsdlDatasenseException
   */
  public void addMetadata(final Iterable<URL> wsdlURLs, final String suffix) throws WsdlDatasenseException {
    addMetadata(wsdlURLs, suffix, new DefaultBindingHelper());
  }

  /**
   * Adds new wsdls. This is used for adding key and metadata for any binding.
   *
   * @param wsdlURLs the wsdl files to add.
   * @throws WsdlDatasenseException
   */
  public void addMetadata(final Iterable<URL> wsdlURLs, final String suffix, final BindingHelper helper)
      throws WsdlDatasenseException {

    // A blank or null suffix adds nothing. Otherwise the suffix follows a single space, so suffix
    // "x" makes a label ending in " x".
    String nonNullSuffix = StringUtils.isNotBlank(suffix) ? " " + suffix : "";

    for (URL wsdlURL : wsdlURLs) {
      URI wsdlURI;

      try {
        wsdlURI = new URI(wsdlURL.toString());

        // When the URI yields no name, the last path segment is used. String.split drops trailing
        // empty strings, so "a/b/" still gives "b".
        String name = URIUtil.getName(wsdlURI.toString());
        if (StringUtils.isBlank(name)) {
          String[] path = URIUtil.getPath(wsdlURI.toString()).split("/");
          name = path[path.length - 1];
        }

        // Strips directories and the extension, e.g. "enterprise.wsdl" becomes "enterprise".
        String wsdlName = FilenameUtils.getBaseName(name);
        String firstLevelLabel = SchemaUtils.makeReadable(wsdlName) + nonNullSuffix;
        // The URI string is passed to the catalog locator so that imports inside the WSDL resolve
        // against it.
        Definition wsdlDefinition = factory.newWSDLReader().readWSDL(new CatalogWSDLLocator(wsdlURI.toString()));
        Map<QName, Binding> bindings = getBindingsFromWsdlDefinition(wsdlDefinition);

        // Keys accumulate across calls and across WSDLs. A later WSDL producing the same composed
        // key replaces the earlier URL.
        helper.addMetadataForBinding(metaDataKeys, metaDataKeysUrls, wsdlDefinition, wsdlName, firstLevelLabel, bindings);
      } catch (URISyntaxException | WSDLException e) {
        // The first failing WSDL stops the loop. Keys from WSDLs already processed stay
        // registered.
        throw new WsdlDatasenseException(e);
      }
    }
  }

  /**
   * Builds the meta data key required for querying the mule data sense query.
   *
   * @return a set (ready to be used by the framework) representing the complete list of endpoints for every binding.
   */
  public Set<MetadataKey> getMetaDataKeys() {
    // This is the live internal set, so later addMetadata calls change what callers already hold.
    return metaDataKeys;
  }

  /**
   * Based on an composed String key, obtain all the metadata related to the operation that we want to build.
   * 
   * @param stringKey pipe separated ( blabla|| bleble) endpoint part and operation name.
   * @return a map with all the name => mule type results.
   * @throws WsdlDatasenseException exception raised while creating a mule type or getting the input schema resources for
   *         a given wsdl.
   */
  public Map<String, MetadataType> getInputMetaData(String stringKey) throws WsdlDatasenseException {

    // The separator is regex-escaped because split takes a regex. A key without "||" leaves
    // keyParts with one element, and reading index 1 throws.
    final String[] keyParts = stringKey.split(BindingHelper.ESCAPED_COMPOSED_KEY_SEPARATOR);
    final MetadataKey key = MetadataKeyBuilder.newKey(keyParts[0]).withChild(MetadataKeyBuilder.newKey(keyParts[1])).build();

    // The key must have been registered by addMetadata; otherwise the URL is null and reading the
    // WSDL fails.
    final URL wsdlUrl = metaDataKeysUrls.get(stringKey);
    // The single child's id is keyParts[1], the operation name.
    final String operationName = Iterables.getOnlyElement(key.getChilds()).getId();

    WSDLFactory wsdlFactory;

    try {
      wsdlFactory = WSDLFactory.newInstance();

      WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
      // The WSDL is read from its URL without the catalog locator used in addMetadata.
      Definition wsdlDefinition = wsdlReader.readWSDL(wsdlUrl.toString());

      Operation operation = getOperationFromWsdl(wsdlDefinition, operationName);

      List<File> schemas = SchemaUtils.getSchemasAsFiles(wsdlDefinition);
      // The input message is dereferenced without a check, unlike the output below.
      Message message = getInputMessage(operation);
      Map<String, Part> parts = message.getParts();

      return getStringMetaDataMap(schemas, parts);
    } catch (TransformerException | WSDLException te) {
      throw new WsdlDatasenseException("Problem reading schemas from wsdl definition", te);
    }
  }

  private Map<String, MetadataType> getStringMetaDataMap(List<File> schemas, Map<String, Part> parts) {

    // A null parts map yields an empty result. transformValues returns a lazy view, so
    // createMetaData runs again on every get, not once per part.
    return Maps.transformValues(MoreObjects.firstNonNull(parts, ImmutableMap.of()),
                                part -> createMetaData(schemas, part));
  }

  /**
   * Based on an pipe separated String key, obtain all the metadata related to the operation that we want to build.
   * 
   * @param stringKey pipe separated ( blabla|| bleble) endpoint part and operation name.
   * @return a map with all the name => mule type results.
   * @throws WsdlDatasenseException exception raised while creating a mule type or getting the output schema resources for a
   *         given wsdl.
   */
  public Map<String, MetadataType> getOutputMetaData(String stringKey) throws WsdlDatasenseException {
    final String[] keyParts = stringKey.split(BindingHelper.ESCAPED_COMPOSED_KEY_SEPARATOR);
    final MetadataKey key = MetadataKeyBuilder.newKey(keyParts[0]).withChild(MetadataKeyBuilder.newKey(keyParts[1])).build();

    final URL wsdlUrl = metaDataKeysUrls.get(stringKey);
    final String operationName = Iterables.getOnlyElement(key.getChilds()).getId();

    WSDLFactory wsdlFactory;
    try {
      wsdlFactory = WSDLFactory.newInstance();

      WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
      Definition wsdlDefinition = wsdlReader.readWSDL(wsdlUrl.toString());
      List<File> schemas = SchemaUtils.getSchemasAsFiles(wsdlDefinition);

      Operation operation = getOperationFromWsdl(wsdlDefinition, operationName);

      Message message = getOutputMessage(operation);

      // Operations without an output message produce no metadata
      if (message != null && message.getParts() != null) {
        Map<String, Part> parts = message.getParts();
        return getStringMetaDataMap(schemas, parts);
      }

      return ImmutableMap.of();

    } catch (TransformerException | WSDLException te) {
      throw new WsdlDatasenseException("Problem reading schemas from wsdl definition", te);
    }
  }

  private Message getInputMessage(Operation operation) {
    return operation.getInput().getMessage();
  }

  private Message getOutputMessage(Operation operation) {
    Output output = operation.getOutput();
    // Null for one-way operations; getOutputMetaData then returns an empty map.
    return output != null ? output.getMessage() : null;
  }

  /**
   * Given the wsdl definition and the operation name we want to obtain metadata for, get the operation that will further be
   * used. The bindings of the definition are searched in turn for one holding the operation.
   * 
   * @param wsdlDefinition the wsdl definition.
   * @param operationName the expected operation name.
   * @return {@link Operation} matching the given name parameter.
   */
  private Operation getOperationFromWsdl(Definition wsdlDefinition, String operationName) {
    Map<QName, Binding> bindings = getBindingsFromWsdlDefinition(wsdlDefinition);

    Set<QName> qNames = bindings.keySet();
    BindingOperation bindingOperation = null;
    for (QName qName : qNames) {
      Binding binding = bindings.get(qName);
      // Null input and output names match on the operation name alone.
      bindingOperation = binding.getBindingOperation(operationName, null, null);
      if (bindingOperation != null) {
        break;
      }
    }
    return bindingOperation.getOperation();
  }


  private Map<QName, Binding> getBindingsFromWsdlDefinition(Definition wsdlDefinition) {
    return wsdlDefinition.getBindings();
  }


  /**
   * For the schemas/part given, create the expected {@link MetadataType}
   * 
   * @param schemas list of schemas to use for the type generation logic.
   * @param part the WSDL part to generate {@link MetadataType} for.
   * @return the {@link MetadataType} corresponding to the given {@link Part}
   */
  private MetadataType createMetaData(List<File> schemas, Part part) {

    // Parts are resolved by element name; a part declared by type has no element name.
    QName elementName = part.getElementName();
    SchemaCollector schemaCollector = SchemaCollector.getInstance();
    schemas.forEach(schemaCollector::addSchema);

    XmlTypeLoader xmlTypeLoader = new XmlTypeLoader(schemaCollector);
    // QName.toString gives "{namespace}localPart", the id form passed to the loader.
    Optional<MetadataType> root = xmlTypeLoader.load(elementName.toString());

    // Throws NoSuchElementException when no collected schema declares the element.
    return root.get();
  }
}
