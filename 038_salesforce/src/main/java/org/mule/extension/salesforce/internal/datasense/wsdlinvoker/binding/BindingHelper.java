/*
 * Base for the ways a WSDL's bindings are turned into metadata keys. A subclass implements
 * addMetadataForBinding, filling the caller's key set and key-to-URL map, and can build keys with
 * either getMetaDataKey helper. Each helper returns the composed string key together with the
 * MetadataKey tree. WsdlDatasenseParser later splits that string key on the separator and looks it
 * up in the URL map.
 */
package org.mule.extension.salesforce.internal.datasense.wsdlinvoker.binding;

import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.xmlbeans.SchemaType;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.SchemaUtils;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.exception.WsdlDatasenseException;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.CallDefinition;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.ServiceDefinition;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;

/**
 * Encapsulates the logic for adding metadata for a particular binding
 */
public abstract class BindingHelper {

  /**
   * Regex form of COMPOSED_KEY_SEPARATOR for String.split, since "|" means alternation in a regex;
   * the two must change together.
   */
  public static final String ESCAPED_COMPOSED_KEY_SEPARATOR = "\\|\\|";
  public static final String COMPOSED_KEY_SEPARATOR = "||";
  private static final String UNDEFINED = "Undefined";


  /**
   * The string keys an implementation puts in the URL map must be the same strings the parser's
   * metadata methods later receive.
   */
  public abstract void addMetadataForBinding(Set<MetadataKey> metaDataKeys,
                                             Map<String, URL> metaDataKeysUrls,
                                             Definition wsdlDefinition, String wsdlName, String firstLevelLabel,
                                             Map<QName, Binding> bindings)
      throws WsdlDatasenseException;


  /**
   * Builds a two-level key: the parent is the endpoint path labelled with firstLevelLabel, and the
   * child is the operation name with a readable label. For endpoint "E" and operation "create",
   * the string key is "E||create".
   */
  protected Pair<String, MetadataKey> getMetaDataKey(String wsdlName, String firstLevelLabel, BindingOperation bindingOperation) {
    String operationName = bindingOperation.getOperation().getName();
    CallDefinition callDefinition = new CallDefinition(wsdlName, operationName);
    String secondLevelLabel = SchemaUtils.makeReadable(operationName);
    MetadataKeyBuilder keyBuilder = MetadataKeyBuilder.newKey(callDefinition.getEndpointPath()).withPartName("className")
        .withDisplayName(firstLevelLabel)
        .withChild(MetadataKeyBuilder.newKey(callDefinition.getOperationName()).withPartName("methodName")
            .withDisplayName(secondLevelLabel));

    return ImmutablePair.of(callDefinition.getEndpointPath() + COMPOSED_KEY_SEPARATOR + callDefinition.getOperationName(),
                            keyBuilder.build());
  }


  /**
   * Builds a three-level key: service, then operation, then the result type.
   */
  protected Pair<String, MetadataKey> getMetaDataKey(String firstLevelLabel, ServiceDefinition serviceDef,
                                                     CallDefinition callDefinition,
                                                     SchemaType result,
                                                     String secondLevelLabel) {
    MetadataKeyBuilder thirdLevelKeyBuilder;
    // A missing result type gets an "Undefined" leaf.
    if (result == null) {
      String thirdLabel = SchemaUtils.makeReadable(UNDEFINED);
      thirdLevelKeyBuilder = MetadataKeyBuilder.newKey(UNDEFINED).withDisplayName(thirdLabel);
    } else {
      String thirdLabel = SchemaUtils.makeReadable(result.getName().getLocalPart());
      // The leaf id joins the type's local name and its base type's local name, e.g.
      // "Account-sObject"; the base type must have a name.
      thirdLevelKeyBuilder = MetadataKeyBuilder
          .newKey(result.getName().getLocalPart() + "-" + result.getBaseType().getName().getLocalPart())
          .withDisplayName(thirdLabel);
    }
    // The root id joins service, port and namespace with "-".
    MetadataKeyBuilder keyBuilder = MetadataKeyBuilder.newKey(serviceDef.getServiceName() + "-" + serviceDef.getPortName() + "-"
        + serviceDef.getNamespace()).withDisplayName(firstLevelLabel)
        .withChild(MetadataKeyBuilder.newKey(callDefinition.getOperationName()).withDisplayName(secondLevelLabel)
            .withChild(thirdLevelKeyBuilder));

    // The string key uses only the service name, so it differs from the root id of the tree.
    return ImmutablePair.of(serviceDef.getServiceName()
        + COMPOSED_KEY_SEPARATOR + callDefinition.getOperationName(), keyBuilder.build());
  }

}
