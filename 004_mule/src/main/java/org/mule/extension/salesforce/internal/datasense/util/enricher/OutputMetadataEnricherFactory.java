/*
 * Chooses the MetadataEnricher that describes one field of an output object, based on the field's
 * Salesforce type. A null field or a null type yields an EmptyMetadataEnricher; otherwise a switch
 * builds the enricher with the shared DynamicObjectBuilderManager. Unlike the input factory,
 * address and location fields get their own enrichers, and reference fields receive the metadata
 * service and referenceLevel. The object type name matters only for base64 fields, where the
 * Attachment Body field is handled apart. Every path returns a non-null enricher.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;

public class OutputMetadataEnricherFactory implements MetadataEnricherFactory
{

    private DynamicObjectBuilderManager dynamicObjectBuilderManager;
    private String sObjectType;
    private final MetadataEnricherFactoryCreator metadataEnricherFactoryCreator;
    private final MetadataAPIService metadataService;

    /**
     * Passed unchanged to each OutputReferenceMetadataEnricher; this class never reads or changes
     * it, and as a boxed Integer it may be null.
     */
    private Integer referenceLevel;

    /**
     * Argument order differs from the input factory's: here the builder manager and object type
     * name come first.
     */
    public OutputMetadataEnricherFactory(DynamicObjectBuilderManager dynamicObjectBuilderManager, String sObjectType,
                                         MetadataEnricherFactoryCreator metadataEnricherFactoryCreator,
                                         MetadataAPIService metadataService,
                                         Integer referenceLevel
    )
    {
        this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
        this.sObjectType = sObjectType;
        this.metadataEnricherFactoryCreator = metadataEnricherFactoryCreator;
        this.metadataService = metadataService;
        this.referenceLevel = referenceLevel;
    }

    @Override
    @NotNull
    public MetadataEnricher createMetadataEnricher(@Nullable DescribeSObjectDTO.FieldDTO field)
    {
        // A null field gives an EmptyMetadataEnricher, even though the interface marks the
        // parameter @NotNull.
        return field == null ? new EmptyMetadataEnricher() : createMetadataEnricherBasedOnField(field);
    }



    private MetadataEnricher createMetadataEnricherBasedOnField(DescribeSObjectDTO.FieldDTO field)
    {
        return field.getType() == null ? new EmptyMetadataEnricher() : createMetadataEnricherBasedOnFieldType(field);
    }

    private MetadataEnricher createMetadataEnricherBasedOnFieldType(DescribeSObjectDTO.FieldDTO field)
    {
        MetadataEnricher metadataEnricher = null;
        // Any type without a case falls to default and gets an EmptyMetadataEnricher.
        switch (field.getType())
        {

            case DOUBLE:
                metadataEnricher = new DoubleMetadataEnricher(field, this.dynamicObjectBuilderManager);
                break;
            case INTEGER:
                metadataEnricher = new IntegerMetadataEnricher(field, this.dynamicObjectBuilderManager);
                break;
            case BASE64:
                // metadataEnricher is still null here; base64Enrich replaces that argument on both
                // branches, so it has no effect.
                metadataEnricher = base64Enrich(metadataEnricher, field);
                break;
            case COMBOBOX:
            case MULTIPICKLIST:
            case PICKLIST:
                metadataEnricher = new EnumMetadataEnricher(field, this.dynamicObjectBuilderManager);
                break;
            case ANY_TYPE:
                metadataEnricher = new PojoMetadataEnricher(field, this.dynamicObjectBuilderManager);
                break;
            // Address and location fields get dedicated enrichers here, while
            // InputMetadataEnricherFactory gives both EmptyMetadataEnricher.
            case ADDRESS:
                metadataEnricher = new AddressMetadataEnricher(field, this.dynamicObjectBuilderManager);
                break;
            case REFERENCE:
                // Only reference fields need the metadata service and referenceLevel, so only this
                // branch passes them on.
                metadataEnricher = new OutputReferenceMetadataEnricher(field, dynamicObjectBuilderManager, metadataEnricherFactoryCreator, metadataService, referenceLevel);
                break;
            case DATE:
                metadataEnricher = new DateMetadataEnricher(field, this.dynamicObjectBuilderManager);
                break;
            case DATETIME:
                metadataEnricher = new DateTimeMetadataEnricher(field, this.dynamicObjectBuilderManager);
                break;
            case BOOLEAN:
                metadataEnricher = new BooleanMetadataEnricher(field, this.dynamicObjectBuilderManager);
                break;
            case LOCATION:
                metadataEnricher = new LocationMetadataEnricher(field, this.dynamicObjectBuilderManager);
                break;
            // COMPLEX_VALUE is described as a string, as in the input factory.
            case COMPLEX_VALUE:
            case STRING:
            case CURRENCY:
            case DATA_CATEGORY_GROUP_REF:
            case EMAIL:
            case ENCRIPTED_STRING:
            case ID:
            case PERCENT:
            case PHONE:
            case TEXTAREA:
            case URL:
                metadataEnricher = new StringMetadataEnricher(field, this.dynamicObjectBuilderManager);
                break;
            default:
                metadataEnricher = new EmptyMetadataEnricher();
                break;
        }

        return metadataEnricher;
    }

    /**
     * Returns PojoMetadataEnricher only when sObjectType is exactly "Attachment" and the field
     * name is exactly "Body"; a base64 "Body" field on "attachment" in lower case gets
     * StringMetadataEnricher. The result depends on those two values alone, not on the incoming
     * argument.
     */
    public MetadataEnricher base64Enrich(MetadataEnricher metadataEnricher, DescribeSObjectDTO.FieldDTO field){
        if (this.sObjectType != null && this.sObjectType.equals("Attachment") && field.getName().equals("Body")){
            metadataEnricher = new PojoMetadataEnricher(field, this.dynamicObjectBuilderManager);
        } else {
            metadataEnricher = new StringMetadataEnricher(field, this.dynamicObjectBuilderManager);
        }
        return metadataEnricher;
    }

}
