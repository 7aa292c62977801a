/*
 * Describes the configured sObject type through the metadata service, then turns each described
 * field into metadata by running the enricher that the factory creates for it. Afterwards it adds
 * one extra, synthetic "fieldsToNull" entry to the same dynamic object builder, so a caller must
 * invoke computeMetadata for anything to be built.
 */
package org.mule.extension.salesforce.internal.metadata.util;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.metadata.util.enricher.ListMetadataEnricher;
import org.mule.extension.salesforce.internal.metadata.util.enricher.MetadataEnricher;
import org.mule.extension.salesforce.internal.metadata.util.enricher.MetadataEnricherFactory;
import org.mule.extension.salesforce.internal.service.MetadataService;

/**
 * Build the metadata of an SObject type
 *
 */
public class SObjectMetadataAgregator {

  private final MetadataService metadataService;
  /**
   * Only assigned by computeMetadata; each call replaces it with a fresh describe result.
   */
  private DescribeSObjectResult currentObjectDescription;
  private DynamicObjectBuilderManager dynamicObjectBuilderManager;
  private String sObjectType;
  private MetadataEnricherFactory metadataEnricherFactory;

  public SObjectMetadataAgregator(MetadataEnricherFactory metadataEnricherFactory,
                                  String sObjectType,
                                  DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                  MetadataService metadataService) {
    this.metadataService = metadataService;
    this.metadataEnricherFactory = metadataEnricherFactory;
    this.sObjectType = sObjectType;
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
  }

  /**
   * Compute the metadata of the SObject.
   */
  public void computeMetadata() {
    currentObjectDescription = metadataService.describeSObject(sObjectType,
                                                               Collections.emptyMap(),
                                                               new ReadTimeoutParams(0, TimeUnit.SECONDS));

    List<Field> fields = currentObjectDescription.getFields();

    for (Field field : fields) {
      // The factory picks the enricher for each field, so how a field type maps to metadata is
      // decided there.
      metadataEnricherFactory.createMetadataEnricher(field).enrich();
    }

    // Runs after the described fields, so "fieldsToNull" is always added last, even when the
    // sObject has no fields.
    addMetadataForFieldsToNull();
  }

  /**
   * Configure metadata for field "fieldsToNull" used to update null values
   */
  private void addMetadataForFieldsToNull() {
    // The synthetic field has a name but no type; its shape comes from ListMetadataEnricher rather
    // than from the describe result.
    Field field = new Field();
    field.setName("fieldsToNull");

    MetadataEnricher metadataEnricher = new ListMetadataEnricher(field, dynamicObjectBuilderManager);
    metadataEnricher.enrich();
  }


}
