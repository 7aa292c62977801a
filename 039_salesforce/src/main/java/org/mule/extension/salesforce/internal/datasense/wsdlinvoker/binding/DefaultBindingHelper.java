/*
 * Fills the caller's key set and URL map with one two-level metadata key for every operation of
 * every binding in a WSDL. Each key's composed id is mapped to the WSDL document's base URI, and
 * an unparsable URI is rethrown as WsdlDatasenseException.
 */
package org.mule.extension.salesforce.internal.datasense.wsdlinvoker.binding;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.apache.commons.lang3.tuple.Pair;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.exception.WsdlDatasenseException;
import org.mule.runtime.api.metadata.MetadataKey;

public class DefaultBindingHelper extends BindingHelper {

  @Override
  public void addMetadataForBinding(Set<MetadataKey> metaDataKeys,
                                    Map<String, URL> metaDataKeysUrls,
                                    final Definition wsdlDefinition,
                                    final String wsdlName,
                                    final String firstLevelLabel,
                                    final Map<QName, Binding> bindings)
      throws WsdlDatasenseException {

    try {

      for (Map.Entry<QName, Binding> bindingEntry : bindings.entrySet()) {

        // The URL comes from the whole document, so every binding maps to the same location; it is
        // parsed once per binding, so an empty binding map never parses it.
        URL wsdlURL = new URL(wsdlDefinition.getDocumentBaseURI());

        // The binding's operation list is untyped, so each element is cast to BindingOperation.
        for (Object bindingOperation : bindingEntry.getValue().getBindingOperations()) {

          Pair<String, MetadataKey> metaDataKey = getMetaDataKey(wsdlName, firstLevelLabel, (BindingOperation) bindingOperation);

          metaDataKeys.add(metaDataKey.getValue());
          // An id that repeats across bindings overwrites the earlier URL, while the set drops
          // keys that are equal.
          metaDataKeysUrls.put(metaDataKey.getKey(), wsdlURL);

        }
      }
    } catch (MalformedURLException e) {
      throw new WsdlDatasenseException(e);
    }

  }

}
