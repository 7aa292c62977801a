/*
 * Turns WSDL binding operations into DataSense metadata keys, and returns each key with a flat
 * composed id whose parts are joined by "||". One overload builds a two-level tree that runs from
 * endpoint path to operation. The other builds a three-level tree that runs from service, port and
 * namespace to operation to result type, and uses an Undefined leaf when there is no result type.
 * Subclasses implement addMetadataForBinding to walk a WSDL's bindings, add each built key to the
 * caller's set and map its composed id to the WSDL location.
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
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.SchemaUtils;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.exception.WsdlDatasenseException;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.CallDefinition;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.ServiceDefinition;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;

public abstract class BindingHelper {

  private static final String UNDEFINED = "Undefined";
  /**
   * Regex-escaped form of COMPOSED_KEY_SEPARATOR, needed because "|" is a regex metacharacter;
   * splitting "A||B" with it gives "A" and "B".
   */
  public final static String ESCAPED_COMPOSED_KEY_SEPARATOR = "\\|\\|";
  public final static String COMPOSED_KEY_SEPARATOR = "||";

  public BindingHelper() {}

  /**
   * Builds a two-level key: the root id is the endpoint path (part className, shown as
   * firstLevelLabel), and the child id is the operation name (part methodName, shown in readable
   * form). The pair's left side joins the same two ids, so endpoint E and operation op give
   * "E||op".
   */
  protected Pair<String, MetadataKey> getMetaDataKey(final String wsdlName, final String firstLevelLabel,
                                                     final BindingOperation bindingOperation) {

    String operationName = bindingOperation.getOperation().getName();
    CallDefinition callDefinition = new CallDefinition(wsdlName, operationName);
    String secondLevelLabel = SchemaUtils.makeReadable(operationName);

    MetadataKeyBuilder keyBuilder =
        MetadataKeyBuilder.newKey(callDefinition.getEndpointPath()).withPartName("className").withDisplayName(firstLevelLabel)
            .withChild(MetadataKeyBuilder.newKey(callDefinition.getOperationName()).withPartName("methodName")
                .withDisplayName(secondLevelLabel));

    return ImmutablePair.of(callDefinition.getEndpointPath() + COMPOSED_KEY_SEPARATOR + callDefinition.getOperationName(),
                            keyBuilder.build());
  }

  protected Pair<String, MetadataKey> getMetaDataKey(final String firstLevelLabel,
                                                     final ServiceDefinition serviceDef,
                                                     final CallDefinition callDefinition,
                                                     final SchemaType result,
                                                     final String secondLevelLabel) {
    MetadataKeyBuilder thirdLevelKeyBuilder;

    // A missing result type still yields a leaf, keyed and labelled from "Undefined", so this
    // overload always builds three levels.
    if (result == null) {
      final String thirdLabel = SchemaUtils.makeReadable(UNDEFINED);
      thirdLevelKeyBuilder = MetadataKeyBuilder.newKey(UNDEFINED).withDisplayName(thirdLabel);
    } else {
      // The leaf id joins the type's local name to its base type's local name, so type Foo with
      // base Bar gives "Foo-Bar"; a null name or base type here throws.
      final String thirdLabel = SchemaUtils.makeReadable(result.getName().getLocalPart());
      thirdLevelKeyBuilder = MetadataKeyBuilder
          .newKey(result.getName().getLocalPart() + "-" + result.getBaseType().getName().getLocalPart())
          .withDisplayName(thirdLabel);
    }

    // The root id joins service name, port name and namespace with "-", so ports of one service
    // get separate roots.
    MetadataKeyBuilder keyBuilder =
        MetadataKeyBuilder.newKey(serviceDef.getServiceName() + "-" + serviceDef.getPortName() + "-" + serviceDef.getNamespace())
            .withDisplayName(firstLevelLabel)
            .withChild(MetadataKeyBuilder.newKey(callDefinition.getOperationName()).withDisplayName(secondLevelLabel)
                .withChild(thirdLevelKeyBuilder));

    // The composed id keeps only the service name and the operation, so two ports of one service
    // that share an operation name yield the same id.
    return ImmutablePair.of(serviceDef.getServiceName() + COMPOSED_KEY_SEPARATOR + callDefinition.getOperationName(),
                            keyBuilder.build());
  }

  /**
   * Implementations add metadata keys to metaDataKeys and map each composed id to a URL in
   * metaDataKeysUrls; both collections are filled in place.
   */
  public abstract void addMetadataForBinding(Set<MetadataKey> metaDataKeys,
                                             Map<String, URL> metaDataKeysUrls,
                                             final Definition wsdlDefinition,
                                             final String wsdlName,
                                             final String firstLevelLabel,
                                             final Map<QName, Binding> bindings)
      throws WsdlDatasenseException;

}
