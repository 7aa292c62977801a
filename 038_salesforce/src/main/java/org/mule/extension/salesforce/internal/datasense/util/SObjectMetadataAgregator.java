/*
 * Builds metadata for a whole SObject type. computeMetadata describes the type once and passes
 * each of its fields to an enricher from the supplied factory. It then adds a "fieldsToNull" list
 * field through the shared builder manager, so that entry follows all the describe fields.
 */
package org.mule.extension.salesforce.internal.datasense.util;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.ws.ConnectionException;

import java.util.Collections;

import org.mule.extension.salesforce.internal.datasense.util.enricher.ListMetadataEnricher;
import org.mule.extension.salesforce.internal.datasense.util.enricher.MetadataEnricher;
import org.mule.extension.salesforce.internal.datasense.util.enricher.MetadataEnricherFactory;
import org.mule.extension.salesforce.internal.service.MetadataService;

public class SObjectMetadataAgregator {

  private final MetadataService metadataService;
  /**
   * Set only by computeMetadata and overwritten on each call.
   */
  private DescribeSObjectResult currentObjectDescription;
  private DynamicObjectBuilderManager dynamicObjectBuilderManager;
  private String sObjectType;
  private MetadataEnricherFactory metadataEnricherFactory;

  public SObjectMetadataAgregator(MetadataEnricherFactory metadataEnricherFactory, String sObjectType,
                                  DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                  MetadataService metadataService) {
    this.metadataService = metadataService;
    this.metadataEnricherFactory = metadataEnricherFactory;
    this.sObjectType = sObjectType;
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
  }

  /**
   * Connection failures from the describe propagate, and no fields are added in that case.
   */
  public void computeMetadata() throws ConnectionException {
    this.currentObjectDescription = metadataService.describeSObject(this.sObjectType, Collections.emptyMap());

    Field[] fields = this.currentObjectDescription.getFields();
    for (Field field : fields) {
      this.metadataEnricherFactory.createMetadataEnricher(field).enrich();
    }

    this.addMetadataForFieldsToNull();
  }

  /**
   * The synthetic Field carries only a name. ListMetadataEnricher writes it into the same manager
   * the factory's enrichers use.
   */
  private void addMetadataForFieldsToNull() {
    Field field = new Field();
    field.setName("fieldsToNull");
    MetadataEnricher metadataEnricher = new ListMetadataEnricher(field, this.dynamicObjectBuilderManager);
    metadataEnricher.enrich();
  }

}
