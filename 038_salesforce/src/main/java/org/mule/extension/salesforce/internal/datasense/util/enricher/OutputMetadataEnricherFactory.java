/*
 * Picks the enricher for one field while building output metadata, switching on the field's
 * Salesforce type. Null fields and fields without a type get an EmptyMetadataEnricher. The mapping
 * matches the input factory's, except that address and location fields get AddressMetadataEnricher
 * and LocationMetadataEnricher instead of adding nothing. base64 fields become a POJO only for the
 * Body field of Attachment and a string otherwise.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.MetadataService;

public class OutputMetadataEnricherFactory implements MetadataEnricherFactory {

    private DynamicObjectBuilderManager dynamicObjectBuilderManager;

    /**
     * Read only by base64Enrich, which compares it exactly with "Attachment".
     */
    private String sObjectType;

    private final MetadataEnricherFactoryCreator metadataEnricherFactoryCreator;

    private final MetadataService metadataService;
    private Integer referenceLevel;

    public OutputMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                         String sObjectType,
                                         MetadataEnricherFactoryCreator metadataEnricherFactoryCreator,
                                         MetadataService metadataService,
                                         Integer referenceLevel) {
        this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
        this.sObjectType = sObjectType;
        this.metadataEnricherFactoryCreator = metadataEnricherFactoryCreator;
        this.metadataService = metadataService;
        this.referenceLevel = referenceLevel;
    }

    @Override
    public MetadataEnricher createMetadataEnricher(Field field) {
        // The null checks come first because switching on a null type would throw
        // NullPointerException.
        return (field == null) ? new EmptyMetadataEnricher() : createMetadataEnricherBasedOnField(field);
    }

    private MetadataEnricher createMetadataEnricherBasedOnField(Field field) {
        return (field.getType() == null) ? new EmptyMetadataEnricher() : createMetadataEnricherBasedOnFieldType(field);
    }

    private MetadataEnricher createMetadataEnricherBasedOnFieldType(Field field) {
        MetadataEnricher metadataEnricher = null;
        switch (field.getType()) {
            case _double:
                metadataEnricher = new DoubleMetadataEnricher(field, dynamicObjectBuilderManager);
                break;
            case _int:
                metadataEnricher = new IntegerMetadataEnricher(field, dynamicObjectBuilderManager);
                break;
            case base64:
                metadataEnricher = base64Enrich(metadataEnricher, field);
                break;
            case combobox:
            case multipicklist:
            case picklist:
                metadataEnricher = new EnumMetadataEnricher(field, dynamicObjectBuilderManager);
                break;
            case anyType:
                metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
                break;
            // Output metadata describes address and location fields as structured values, whereas
            // input leaves them out.
            case address:
                metadataEnricher = new AddressMetadataEnricher(field, dynamicObjectBuilderManager);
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
            case location:
                metadataEnricher = new LocationMetadataEnricher(field, dynamicObjectBuilderManager);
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
     * Returns the POJO enricher only when the SObject type is exactly "Attachment" and the field
     * name exactly "Body", matching case; any other base64 field gets the string enricher.
     */
    public MetadataEnricher base64Enrich(MetadataEnricher metadataEnricher, Field field){
        if (this.sObjectType != null  && this.sObjectType.equals("Attachment") && field.getName().equals("Body")){
            metadataEnricher = new PojoMetadataEnricher(field, dynamicObjectBuilderManager);
        }else {
            metadataEnricher = new StringMetadataEnricher(field, dynamicObjectBuilderManager);
        }
        return metadataEnricher;
    }
}
