/*
 * Builds the output type of a SOSL search, taking the query text itself as the metadata key.
 * getOutputType parses the key into entities and describes each one through a MetadataServiceImpl
 * built from the context's config and connection. Each entity becomes one field of the shared
 * searchRecords element type, holding the queried fields copied from the describe result, or only
 * Id when none are listed. Fixed queryId, searchResultsMetadata and snippet shapes surround that
 * per-entity part. Both context optionals are read with get(), so a config and a connection must
 * be present.
 */
package org.mule.extension.salesforce.internal.datasense;

import com.sforce.soap.partner.DescribeSObjectResult;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.SObjectFieldFinder;
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.extension.salesforce.internal.service.MetadataServiceImpl;
import org.mule.extension.salesforce.internal.service.antlr.soslquery.SoslQueryParser;
import org.mule.extension.salesforce.internal.service.antlr.soslquery.representation.SoslEntity;
import org.mule.extension.salesforce.internal.service.antlr.soslquery.representation.SoslQuery;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * Resolves only the output side; the key is a whole SOSL query rather than an entity name picked
 * from a list.
 */
public class SOSLMetadataCategoryResolver implements OutputTypeResolver<String> {

  @Override
  public String getResolverName() {
    return SOSLMetadataCategoryResolver.class.getSimpleName();
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String key)
      throws MetadataResolvingException, ConnectionException {
    MetadataService metadataService =
        new MetadataServiceImpl((SalesforceConfiguration) metadataContext.getConfig().get(),
                                (SOAPConnection) metadataContext.getConnection().get());
    SoslQueryParser soslQueryParser = new SoslQueryParser();
    // The parsed entities drive the searchRecords element type built below; the rest of the type
    // does not depend on the key.
    SoslQuery queryData = soslQueryParser.parse(key);
    List<SoslEntity> entities = queryData.getEntities();
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    ObjectTypeBuilder dynamicObjectBuilder = typeBuilder.objectType();
    // queryId is declared as a plain string field at the top level of the result.
    dynamicObjectBuilder.addField()
        .key("queryId")
        .value()
        .stringType();
    ObjectTypeBuilder searchResultsMetadata = typeBuilder.objectType();
    // entityLabelMetadata and entityMetadata are arrays of field-less objects, so their elements
    // carry no declared fields.
    searchResultsMetadata.addField()
        .key("entityLabelMetadata")
        .value()
        .arrayType()
        .of(typeBuilder.objectType());
    searchResultsMetadata.addField()
        .key("entityMetadata")
        .value()
        .arrayType()
        .of(typeBuilder.objectType());
    dynamicObjectBuilder.addField()
        .key("searchResultsMetadata")
        .value(searchResultsMetadata);
    // Element type of the searchRecords array; each entity adds a field keyed by its name, so one
    // record type lists every searched entity side by side.
    ObjectTypeBuilder searchRecordsMetadata = typeBuilder.objectType();
    if (CollectionUtils.isNotEmpty(entities)) {
      for (SoslEntity entity : entities) {
        // A fresh manager per entity; it is used only to copy matched describe fields into that
        // entity's builder.
        DynamicObjectBuilderManager dynamicObjectBuilderManager =
            new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService),
                                            typeBuilder.objectType());
        DescribeSObjectResult describeSObjectDTO;
        try {
          // One describe call per entity, with an empty header map; a Salesforce
          // ConnectionException on any entity aborts the whole resolution as CONNECTION_FAILURE,
          // naming the full query key.
          describeSObjectDTO = metadataService.describeSObject(entity.getName(), new HashMap<>());
        } catch (com.sforce.ws.ConnectionException e) {
          throw new MetadataResolvingException(String.format("Metadata resolution failed for key: %s", key),
                                               FailureCode.CONNECTION_FAILURE, e);
        }
        ObjectTypeBuilder entityBuilder = typeBuilder.objectType().id(entity.getName());
        if (CollectionUtils.isNotEmpty(entity.getFields())) {
          for (String fieldName : entity.getFields()) {
            // Names are matched with case-sensitive equals against the describe result and only
            // the first match is used; unmatched names are skipped, so for Account with fields
            // Name and Foo where Foo is not described, only Name is added.
            Stream.of(describeSObjectDTO.getFields())
                .filter(field -> field.getName().equals(fieldName))
                .findFirst()
                .ifPresent(fieldDTO -> dynamicObjectBuilderManager.addSimpleTypeFields(entityBuilder, fieldDTO));
          }
        }
        else {
          // With no field list the entity type still declares Id as a string.
          entityBuilder.addField()
              .key("Id")
              .value()
              .stringType();
        }
        searchRecordsMetadata.addField()
            .key(entity.getName())
            .value(entityBuilder.build());
      }
    }
    else {
      // With no parsed entities, records fall back to a single generic object field named record.
      searchRecordsMetadata.addField()
          .key("record")
          .value()
          .objectType();
    }
    // The snippet shapes come from a second builder; they are attached to searchRecordsMetadata
    // after the entity loop.
    BaseTypeBuilder baseTypeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    ObjectTypeBuilder snippetMetadata = baseTypeBuilder.objectType();
    snippetMetadata.addField()
        .key("text")
        .value()
        .stringType();
    ObjectTypeBuilder wholeFieldsMetadata = baseTypeBuilder.objectType();
    wholeFieldsMetadata.addField()
        .key("name")
        .value()
        .stringType();
    wholeFieldsMetadata.addField()
        .key("value")
        .value()
        .stringType();
    snippetMetadata.addField()
        .key("wholeFields")
        .value()
        .arrayType()
        .of(wholeFieldsMetadata);
    // Added after every entity field, so each record element carries snippet alongside the entity
    // fields.
    searchRecordsMetadata.addField()
        .key("snippet")
        .value(snippetMetadata);
    dynamicObjectBuilder.addField()
        .key("searchRecords")
        .value()
        .arrayType()
        .of(searchRecordsMetadata);
    // Resulting shape: queryId, searchResultsMetadata and an array searchRecords of the combined
    // record type.
    return dynamicObjectBuilder.build();
  }

  @Override
  public String getCategoryName() {
    return "SOSLMetadataCategory";
  }

}
