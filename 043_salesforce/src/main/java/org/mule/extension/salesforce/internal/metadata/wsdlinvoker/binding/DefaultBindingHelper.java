/*
 * Registers a two-level key for every operation of every binding in the parsed WSDL. Each
 * operation's composed string is mapped to the URL built from the definition's document base URI.
 */
package org.mule.extension.salesforce.internal.metadata.wsdlinvoker.binding;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.mule.extension.salesforce.internal.error.exception.metadata.wsdlinvoker.WsdlDatasenseException;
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
        // The same URL is rebuilt for each binding. A base URI that is not a valid URL fails with
        // MalformedURLException, which is rethrown as WsdlDatasenseException.
        URL wsdlURL = new URL(wsdlDefinition.getDocumentBaseURI());
        for (Object bindingOperation : bindingEntry.getValue().getBindingOperations()) {
          Map.Entry<String, MetadataKey> metaDataKey =
              getMetaDataKey(wsdlName, firstLevelLabel, (BindingOperation) bindingOperation);

          // The set discards a key equal to one already present. Putting under the same composed
          // string replaces the earlier URL, so the last WSDL or binding added wins.
          metaDataKeys.add(metaDataKey.getValue());
          metaDataKeysUrls.put(metaDataKey.getKey(), wsdlURL);
        }
      }
    } catch (MalformedURLException e) {
      throw new WsdlDatasenseException(e);
    }
  }
}
