/*
 * Chooses the MetadataEnricher that describes one field of an input object, based on the field's
 * Salesforce type. createMetadataEnricher screens out a null field or a null type with an
 * EmptyMetadataEnricher, then a switch maps each type to an enricher built with the shared
 * DynamicObjectBuilderManager. Reference fields get an enricher that also receives the factory
 * creator and the FieldFinder. The object type name matters only for base64 fields, where the
 * Attachment Body field is handled apart. Every path returns a non-null enricher.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.FieldFinder;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;

public class InputMetadataEnricherFactory implements MetadataEnricherFactory
{
    /**
     * Passed, with fieldFinder, only to InputReferenceMetadataEnricher for REFERENCE fields.
     */
    private final MetadataEnricherFactoryCreator metadataEnricherFactoryCreator;
    private final DynamicObjectBuilderManager dynamicObjectBuilderManager;
    private final FieldFinder fieldFinder;
    /**
     * Name of the object whose fields are described; when null, no base64 field takes the
     * Attachment Body path in base64Enrich.
     */
    private final String sObjectType;

    /**
     * Argument order differs from field order: creator, finder, builder manager, then the object
     * type name.
     */
    public InputMetadataEnricherFactory(MetadataEnricherFactoryCreator metadataEnricherFactoryCreator, FieldFinder fieldFinder,
                                        DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                        String sObjectType)
    {
        this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
        this.sObjectType = sObjectType;
        this.fieldFinder = fieldFinder;
        this.metadataEnricherFactoryCreator = metadataEnricherFactoryCreator;
    }

    @NotNull
    @Override
    public MetadataEnricher createMetadataEnricher(@Nullable final DescribeSObjectDTO.FieldDTO field)
    {
        // The interface marks this parameter @NotNull, but null is accepted here and yields an
        // EmptyMetadataEnricher.
        return field == null ? new EmptyMetadataEnricher() : createMetadataEnricherBasedOnField(field);
    }

    private MetadataEnricher createMetadataEnricherBasedOnField(final DescribeSObjectDTO.FieldDTO field)
    {
        return field.getType() == null ? new EmptyMetadataEnricher() : createMetadataEnricherBasedOnFieldType(field);
    }

    private MetadataEnricher createMetadataEnricherBasedOnFieldType(final DescribeSObjectDTO.FieldDTO field)
    {
        MetadataEnricher metadataEnricher = null;
        // Any type without a case falls to default and gets an EmptyMetadataEnricher.
        switch (field.getType()) {
            case BASE64:
                metadataEnricher = base64Enrich(field);
                break;
            case DOUBLE:
                metadataEnricher = new DoubleMetadataEnricher(field, this.dynamicObjectBuilderManager);
                break;
            case INTEGER:
                metadataEnricher = new IntegerMetadataEnricher(field, this.dynamicObjectBuilderManager);
                break;
            case COMBOBOX:
            case MULTIPICKLIST:
            case PICKLIST:
                metadataEnricher = new EnumMetadataEnricher(field, this.dynamicObjectBuilderManager);
                break;
            case ANY_TYPE:
                metadataEnricher = new PojoMetadataEnricher(field, this.dynamicObjectBuilderManager);
                break;
            // On the input side, address and location fields get EmptyMetadataEnricher, whereas
            // OutputMetadataEnricherFactory gives them AddressMetadataEnricher and
            // LocationMetadataEnricher.
            case ADDRESS:
            case LOCATION:
                metadataEnricher = new EmptyMetadataEnricher();
                break;
            case REFERENCE:
                metadataEnricher = new InputReferenceMetadataEnricher(metadataEnricherFactoryCreator,
                                                                      fieldFinder,
                                                                      field,
                                                                      this.dynamicObjectBuilderManager);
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
            // COMPLEX_VALUE is grouped with the text-like types, and all of them are described by
            // StringMetadataEnricher.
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
     * Uses PojoMetadataEnricher only when sObjectType is exactly "Attachment" (case-sensitive) and
     * the field is named exactly "Body"; a base64 "Body" field on "Document" gets
     * StringMetadataEnricher. Being public, it can be called directly, and it does not check that
     * the field is really base64.
     */
    public MetadataEnricher base64Enrich(final DescribeSObjectDTO.FieldDTO field)
    {
        MetadataEnricher metadataEnricher;
        if (this.sObjectType != null && this.sObjectType.equals("Attachment") && field.getName().equals("Body"))
        {
            metadataEnricher = new PojoMetadataEnricher(field, this.dynamicObjectBuilderManager);
        }
        else
        {
            metadataEnricher = new StringMetadataEnricher(field, this.dynamicObjectBuilderManager);
        }
        return metadataEnricher;
    }
}
