package org.mule.extension.salesforce.internal.datasense.util;

import java.util.Collections;
import java.util.List;

import org.mule.extension.salesforce.internal.datasense.util.enricher.ListMetadataEnricher;
import org.mule.extension.salesforce.internal.datasense.util.enricher.MetadataEnricher;
import org.mule.extension.salesforce.internal.datasense.util.enricher.MetadataEnricherFactory;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;

/**
 * Gathers all metadata for a particular SObject type from the configured Salesforce instance.
 *
 */
public class SObjectMetadataAgregator {

  private final MetadataAPIService metadataService;
  /**
   * Null until computeMetadata runs; after that it holds the result of the last describe call.
   */
  private DescribeSObjectDTO currentObjectDescription;
  private DynamicObjectBuilderManager dynamicObjectBuilderManager;
  private String sObjectType;
  private MetadataEnricherFactory metadataEnricherFactory;

  /**
   * @param sObjectType is the name of the Salesforce SObject type for which to describe fields.
   * @param dynamicObjectBuilderManager is used to enrich with metadata for fields in a {@code DynamicObjectBuilder}
   * @param metadataService is the client to execute API calls on the configured Salesforce instance.
   */
  public SObjectMetadataAgregator(MetadataEnricherFactory metadataEnricherFactory, String sObjectType,
                                  DynamicObjectBuilderManager dynamicObjectBuilderManager, MetadataAPIService metadataService) {
    this.metadataService = metadataService;
    this.metadataEnricherFactory = metadataEnricherFactory;
    this.sObjectType = sObjectType;
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
  }

  /**
   * Computes and retrieves the SObject metadata
   */
  public void computeMetadata() {
    // Order matters: processFieldsOfCurrentObject reads currentObjectDescription, which only the
    // describe step sets. The FieldsToNull entry is added last, after every described field.
    retrieveObjectDescriptionFromSalesforceForCurrentMetadataKey();
    processFieldsOfCurrentObject();
    addMetadataForFieldsToNull();
  }

  private void retrieveObjectDescriptionFromSalesforceForCurrentMetadataKey() {
    currentObjectDescription = metadataService.describeSObject(sObjectType, Collections.emptyMap());
  }

  private void processFieldsOfCurrentObject() {
    List<FieldDTO> fields = currentObjectDescription.getFields();
    for (FieldDTO field : fields) {
      enrichCurrentObjectBuilderManagerWithField(field);
    }
  }

  private void addMetadataForFieldsToNull() {
    // FieldsToNullField goes through the same builder manager that received the metadata for the
    // described fields.
    MetadataEnricher metadataEnricher = new ListMetadataEnricher(new FieldsToNullField(),
                                                                 dynamicObjectBuilderManager);
    metadataEnricher.enrich();
  }

  private void enrichCurrentObjectBuilderManagerWithField(FieldDTO field) {
    // The factory picks the enricher for each field. Each field is enriched once, in the order the
    // describe result lists them.
    MetadataEnricher metadataEnricher = metadataEnricherFactory.createMetadataEnricher(field);
    metadataEnricher.enrich();
  }

}
