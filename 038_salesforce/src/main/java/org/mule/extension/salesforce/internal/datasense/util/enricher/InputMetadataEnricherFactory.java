/*
 * Picks the enricher for one field while building input metadata for an SObject type, switching on
 * the field's Salesforce type. A null field or a field without a type gets an
 * EmptyMetadataEnricher, as do address, location and any type not listed. Numeric, date, boolean,
 * picklist-like, anyType and reference types map to dedicated enrichers, and a group of text-like
 * types, currency and percent included, maps to the string enricher. base64 depends on both the
 * SObject type and the field name.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.FieldFinder;
import org.mule.extension.salesforce.internal.service.MetadataService;

public class InputMetadataEnricherFactory implements MetadataEnricherFactory {

    private final MetadataEnricherFactoryCreator metadataEnricherFactoryCreator;

    /**
     * Read only by the base64 rule, which compares it exactly with "Attachment".
     */
    private final String sObjectType;

    private final FieldFinder fieldFinder;

    private final MetadataService metadataService;
    private final Integer referenceLevel;
    private final DynamicObjectBuilderManager dynamicObjectBuilderManager;

    public InputMetadataEnricherFactory(MetadataEnricherFactoryCreator metadataEnricherFactoryCreator,
                                        FieldFinder fieldFinder,
                                        DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                        String sObjectType,
                                        MetadataService metadataService,
                                        Integer referenceLevel) {
        this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
        this.sObjectType = sObjectType;
        this.fieldFinder = fieldFinder;
        this.metadataEnricherFactoryCreator = metadataEnricherFactoryCreator;
        this.metadataService = metadataService;
        this.referenceLevel = referenceLevel;
    }

    @Override
    public MetadataEnricher createMetadataEnricher(Field field) {
        // The null checks come first because the switch below would throw NullPointerException on
        // a null type.
        return (field == null) ? new EmptyMetadataEnricher() : createMetadataEnricherBasedOnField(field);
    }

    private MetadataEnricher createMetadataEnricherBasedOnField(Field field) {
        return (field.getType() == null) ? new EmptyMetadataEnricher() : createMetadataEnricherBasedOnFieldType(field);
    }

    private MetadataEnricher createMetadataEnricherBasedOnFieldType(Field field) {
        MetadataEnricher metadataEnricher = null;
        switch (field.getType()) {
            case base64:
                metadataEnricher = base64Enrich(field);
                break;
            case _double:
                metadataEnricher = new DoubleMetadataEnricher(field, dynamicObjectBuilderManager);
                break;
            case _int:
                metadataEnricher = new IntegerMetadataEnricher(field, dynamicObjectBuilderManager);
                break;
            case combobox:
            case multipicklist:
            case picklist:
                metadataEnricher = new EnumMetadataEnricher(field, dynamicObjectBuilderManager);
                break;
            case anyType:
                metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
                break;
            // On input, compound address and location fields add nothing, unlike the output
            // factory, which builds address and location enrichers for them.
            case address:
            case location:
                metadataEnricher = new EmptyMetadataEnricher();
                break;
            case reference:
                metadataEnricher = new ReferenceMetadataEnricher(field, dynamicObjectBuilderManager);
                break;
            case date:
                metadataEnricher = new DateMetadataEnricher(field, dynamicObjectBuilderManager);
                break;
            case datetime:
                metadataEnricher = new DateTimeMetadataEnricher(field, dynamicObjectBuilderManager);
                break;
            case _boolean:
                metadataEnricher = new BooleanMetadataEnricher(field, dynamicObjectBuilderManager);
                break;
            // All of these go to StringMetadataEnricher; for example, currency and percent values
            // are described as strings here, not as doubles.
            case complexvalue:
            case string:
            case currency:
            case datacategorygroupreference:
            case email:
            case encryptedstring:
            case id:
            case percent:
            case phone:
            case textarea:
            case url:
                metadataEnricher = new StringMetadataEnricher(field, dynamicObjectBuilderManager);
                break;
            // Any other FieldType value gets an empty enricher, so its field adds nothing.
            default:
                metadataEnricher = new EmptyMetadataEnricher();
        }

        return metadataEnricher;
    }


    /**
     * Only the Body field of an Attachment becomes a POJO; both names must match exactly and with
     * the same case, and every other base64 field is handled as a string.
     */
    public MetadataEnricher base64Enrich(Field field){
        MetadataEnricher metadataEnricher;
        if (this.sObjectType != null  && this.sObjectType.equals("Attachment") && field.getName().equals("Body")){
            metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
        }else {
            metadataEnricher = new StringMetadataEnricher(field, dynamicObjectBuilderManager);
        }
        return metadataEnricher;
    }


}
