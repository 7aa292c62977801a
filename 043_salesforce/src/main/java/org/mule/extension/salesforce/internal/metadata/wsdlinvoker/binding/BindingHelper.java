/*
 * Builds the Mule metadata keys that stand for WSDL binding operations, plus the composed string
 * used to find each key again. Subclasses implement addMetadataForBinding and call either
 * getMetaDataKey overload, storing each entry's value in the shared key set and its string key in
 * the URL map. The two-level overload is used by DefaultBindingHelper. The three-level overload
 * adds a level for the operation's result schema type.
 */
package org.mule.extension.salesforce.internal.metadata.wsdlinvoker.binding;

import java.net.URL;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.mule.extension.salesforce.internal.error.exception.metadata.wsdlinvoker.WsdlDatasenseException;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.SchemaUtils;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.CallDefinition;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.ServiceDefinition;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;

/**
 * Base class for helper classes that add metadata for binding operation defined in a WSDL.
 * 
 */
public abstract class BindingHelper {

  /**
   * Regex form of COMPOSED_KEY_SEPARATOR. Each pipe is escaped because String.split takes a
   * regular expression, where a bare | would match the empty string. Splitting "a||b" with it
   * yields "a" and "b".
   */
  public static final String ESCAPED_COMPOSED_KEY_SEPARATOR = "\\|\\|";
  public static final String COMPOSED_KEY_SEPARATOR = "||";

  /**
   * Used as the third-level id, and in readable form as its display name, when no result type is
   * given.
   */
  private static final String UNDEFINED = "Undefined";

  /**
   * Implementations put one key per operation into metaDataKeys and map its composed string to the
   * WSDL URL in metaDataKeysUrls. WsdlDatasenseParser later reads that URL back using the same
   * string.
   */
  abstract public void addMetadataForBinding(Set<MetadataKey> metaDataKeys,
                                             Map<String, URL> metaDataKeysUrls,
                                             final Definition wsdlDefinition,
                                             final String wsdlName,
                                             final String firstLevelLabel,
                                             final Map<QName, Binding> bindings)
      throws WsdlDatasenseException;


  /**
   * The parent key's id is the endpoint path, shown as firstLevelLabel, and the child's id is the
   * operation name, shown in readable form. The returned entry key joins those two ids with "||",
   * which getInputMetaData and getOutputMetaData split back into parent and child.
   */
  protected Map.Entry<String, MetadataKey> getMetaDataKey(String wsdlName,
                                                          String firstLevelLabel,
                                                          BindingOperation bindingOperation) {
    String operationName = bindingOperation.getOperation().getName();
    CallDefinition callDefinition = new CallDefinition(wsdlName, operationName);

    String secondLevelLabel = SchemaUtils.makeReadable(operationName);

    MetadataKeyBuilder keyBuilder = MetadataKeyBuilder
        .newKey(callDefinition.getEndpointPath()).withPartName("className").withDisplayName(firstLevelLabel)
        .withChild(MetadataKeyBuilder.newKey(callDefinition.getOperationName()).withPartName("methodName")
            .withDisplayName(secondLevelLabel));

    return new AbstractMap.SimpleEntry<>(callDefinition.getEndpointPath() + COMPOSED_KEY_SEPARATOR
        + callDefinition.getOperationName(), keyBuilder.build());
  }


  protected Map.Entry<String, MetadataKey> getMetaDataKey(String firstLevelLabel,
                                                          ServiceDefinition serviceDef,
                                                          CallDefinition callDefinition,
                                                          SchemaType result,
                                                          String secondLevelLabel) {
    MetadataKeyBuilder thirdLevelKeyBuilder;
    // A null result gives an "Undefined" third level. Otherwise the id joins the type's local name
    // and its base type's local name with "-", so type Foo with base Bar gives "Foo-Bar".
    if (result == null) {
      String thirdLabel = SchemaUtils.makeReadable(UNDEFINED);
      thirdLevelKeyBuilder = MetadataKeyBuilder.newKey(UNDEFINED).withDisplayName(thirdLabel);
    } else {
      String thirdLabel = SchemaUtils.makeReadable(result.getName().getLocalPart());
      thirdLevelKeyBuilder = MetadataKeyBuilder.newKey(result.getName().getLocalPart() + "-" + result.getBaseType().getName()
          .getLocalPart()).withDisplayName(thirdLabel);
    }

    // The top-level id joins service name, port name and namespace with "-". The returned string
    // key uses only the service name and the operation name.
    MetadataKeyBuilder keyBuilder = MetadataKeyBuilder
        .newKey(serviceDef.getServiceName() + "-" + serviceDef.getPortName() + "-" + serviceDef.getNamespace())
        .withDisplayName(firstLevelLabel)
        .withChild(MetadataKeyBuilder.newKey(callDefinition.getOperationName()).withDisplayName(secondLevelLabel)
            .withChild(thirdLevelKeyBuilder));

    return new AbstractMap.SimpleEntry<>(serviceDef.getServiceName() + COMPOSED_KEY_SEPARATOR
        + callDefinition.getOperationName(), keyBuilder.build());
  }
}
