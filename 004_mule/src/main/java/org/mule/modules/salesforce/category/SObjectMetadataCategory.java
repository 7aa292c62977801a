package org.mule.modules.salesforce.category;

import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.ws.ConnectionException;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.metadata.api.model.MetadataType;
import org.mule.modules.salesforce.category.util.NativeQueryMetadataBuilder;
import org.mule.modules.salesforce.config.AbstractConfig;
import org.mule.modules.salesforce.exception.SalesforceConnectionException;
import org.mule.modules.salesforce.extension.operation.SalesforceConnectorOperations;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;

/**
 * Class which calls on the specific method for each category to build metadata for datasense.
 */
public class SObjectMetadataCategory extends AbstractMetadataCategory {

  public SObjectMetadataCategory(SalesforceConnectorOperations connector, AbstractConfig config) {

    super(connector,config);
  }

  /**
   * Related method with MetadataKeyProvider
   */
  public Set<MetadataKey> getMetaDataKeys() throws SalesforceException {

    // A HashSet, so the keys come back in no particular order.
    Set<MetadataKey> keys = new HashSet<>();
    DescribeGlobalResult describeGlobal;
    try {
      describeGlobal = getConnector().describeGlobal(getConfig(),null);
    } catch (ConnectionException e) {
      // The connection failure is rethrown as the connector's own exception type, keeping the
      // cause.
      throw new SalesforceConnectionException(e);
    }

    // A null describe result yields an empty key set rather than an error.
    if (describeGlobal != null) {
      DescribeGlobalSObjectResult[] sobjects = describeGlobal.getSobjects();
      for (DescribeGlobalSObjectResult sobject : sobjects) {
        String key = sobject.getName();
        // Example: label "Custom Item" and name "Item__c" give the display name "Custom Item
        // (Item__c)".
        String displayName = sobject.getLabel() + " (" + key + ")";
        keys.add(MetadataKeyBuilder.newKey(key).withDisplayName(displayName).build());
      }
    }
    return keys;
  }

  /**
   * Generates and returns the metadata for output of the SObject (Full meta data).
   * @param key - Full name of SObject i.e. Account - SObject + Operation output.
   * @return Calculated metadata which must be a MetadataType.
   * @throws SalesforceException
   */
  public MetadataType getOutputMetadata(@NotNull final MetadataKey key) throws SalesforceException {
    // Order matters: the key is stored first, then the builder manager is prepared before the
    // enricher factory, and only then is metadata computed.
    setCurrentMetadataKey(key);
    prepareDynamicMetadataBuilderManager();
    prepareOutputMetadataEnricherFactory(key.getId());
    return computeMetadata();
  }

  /**
   * Entry point for generating out and input data
   * @param key Full name of SObject
   * @return Generated Metadata for concrete SObject type
   * @throws SalesforceException
   */
  public MetadataType getMetaData(@NotNull final MetadataKey key) throws SalesforceException {
    // Same sequence as getOutputMetadata; only the input enricher hook runs instead of the output
    // one.
    setCurrentMetadataKey(key);
    prepareDynamicMetadataBuilderManager();
    prepareInputMetadataEnricherFactory(key.getId());
    return computeMetadata();
  }

  /**
   * Entry point for generating out and input data for query
   * @param key Full name of SObject
   * @return Generated Metadata for concrete SObject type
   * @throws SalesforceException
   */
  public MetadataType getMetadataNativeQuery(MetadataKey key) throws SalesforceException {
    // A new builder is made per call; here the key id carries SOQL text, not an SObject name.
    NativeQueryMetadataBuilder nativeQueryMetadataBuilder = new NativeQueryMetadataBuilder(this.getConfig(), this.getConnector());

    return nativeQueryMetadataBuilder.buildMetadataNativeQuery(key);
  }

}
