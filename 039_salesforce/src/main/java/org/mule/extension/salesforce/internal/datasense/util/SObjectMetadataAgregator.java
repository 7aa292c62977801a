/*
 * Builds the metadata for one SObject type by describing it through MetadataService and passing
 * each described field to the enricher factory. It then adds a list entry named fieldsToNull
 * through the shared DynamicObjectBuilderManager. The description is held in a field between the
 * two steps of computeMetadata.
 */
package org.mule.extension.salesforce.internal.datasense.util;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;

import java.util.Collections;

import org.mule.extension.salesforce.internal.datasense.util.enricher.ListMetadataEnricher;
import org.mule.extension.salesforce.internal.datasense.util.enricher.MetadataEnricher;
import org.mule.extension.salesforce.internal.datasense.util.enricher.MetadataEnricherFactory;
import org.mule.extension.salesforce.internal.service.MetadataService;

public class SObjectMetadataAgregator {

  private DynamicObjectBuilderManager dynamicObjectBuilderManager;
  private DescribeSObjectResult currentObjectDescription;
  private MetadataEnricherFactory metadataEnricherFactory;
  private String sObjectType;
  private final MetadataService metadataService;

  public SObjectMetadataAgregator(MetadataEnricherFactory metadataEnricherFactory, String sObjectType,
                                  DynamicObjectBuilderManager dynamicObjectBuilderManager, MetadataService metadataService) {
    this.metadataService = metadataService;
    this.metadataEnricherFactory = metadataEnricherFactory;
    this.sObjectType = sObjectType;
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
  }

  /**
   * The describe must run first because the loop reads currentObjectDescription, and fieldsToNull
   * is added after all described fields on every call.
   */
  public void computeMetadata() {
    retrieveObjectDescriptionFromSalesforceForCurrentMetadataKey();
    Field[] fields = currentObjectDescription.getFields();
    for (Field field : fields) {
      metadataEnricherFactory.createMetadataEnricher(field).enrich();
    }

    addMetadataForFieldsToNull();
  }

  private void retrieveObjectDescriptionFromSalesforceForCurrentMetadataKey() {
    currentObjectDescription = metadataService.describeSObject(sObjectType, Collections.emptyMap());
  }

  private void addMetadataForFieldsToNull() {
    // Builds a Field carrying only the name fieldsToNull and hands it straight to a
    // ListMetadataEnricher, bypassing the factory, so this entry is always enriched as a list.
    Field field = new Field();
    field.setName("fieldsToNull");
    MetadataEnricher metadataEnricher = new ListMetadataEnricher(field, dynamicObjectBuilderManager);
    metadataEnricher.enrich();
  }

}
