package org.mule.extension.salesforce.internal.datasense.util;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.antlr.soslquery.SoslQueryParser;
import org.mule.extension.salesforce.internal.service.antlr.soslquery.representation.SoslEntity;
import org.mule.extension.salesforce.internal.service.antlr.soslquery.representation.SoslQuery;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.runtime.api.metadata.MetadataResolvingException;

/**
 * Utility to build a simple Mule Metadata type based on a SOSL query from metadata key. This class basically transforms a SOSL
 * query into a Mule Metadata type. Fetch the inner query and create the metadata for Searched records, Search snippets, Search
 * result metadata etc separately and then build final parent layer Metadata type
 *
 */
public class SoslQueryMetadataBuilder {

  private static final String RECORD = "record";
  private static final String SNIPPET = "snippet";
  private static final String ID = "Id";
  private static final String TEXT = "text";
  private static final String NAME = "name";
  private static final String VALUE = "value";
  private static final String WHOLE_FIELDS = "wholeFields";
  private static final String SEARCH_RESULTS_METADATA = "searchResultsMetadata";
  private static final String ENTITY_METADATA = "entityMetadata";
  private static final String ENTITY_LABEL_METADATA = "entityLabelMetadata";
  private static final String QUERY_ID = "queryId";
  private static final String SEARCH_RECORDS = "searchRecords";

  private MetadataAPIService metadataAPIService;

  public SoslQueryMetadataBuilder(MetadataAPIService metadataAPIService) {
    this.metadataAPIService = metadataAPIService;
  }

  /**
   * Prepares the metadata from the parsed SOSL query.
   *
   * @param query SOSL query to build the metadata for
   * @return metadata of search records and their snippets, type of search results etc
   * @throws MetadataResolvingException if the metadata cannot be resolved
   */
  public MetadataType buildMetadataSoslQuery(String query) throws MetadataResolvingException {
    SoslQueryParser soslQueryParser = new SoslQueryParser();
    SoslQuery queryData = soslQueryParser.parse(query);

    List<SoslEntity> entities = queryData.getEntities();
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    ObjectTypeBuilder dynamicObjectBuilder = typeBuilder.objectType();
    dynamicObjectBuilder.addField().key(QUERY_ID).value().stringType();
    ObjectTypeBuilder searchResultsMetadata = typeBuilder.objectType();
    searchResultsMetadata.addField().key(ENTITY_LABEL_METADATA).value().arrayType().of(typeBuilder.objectType());
    searchResultsMetadata.addField().key(ENTITY_METADATA).value().arrayType().of(typeBuilder.objectType());
    dynamicObjectBuilder.addField().key(SEARCH_RESULTS_METADATA).value(searchResultsMetadata);
    ObjectTypeBuilder searchRecordsMetadata = typeBuilder.objectType();
    // With no entities, each search record is described only as an open "record" object.
    if (CollectionUtils.isNotEmpty(entities)) {
      for (SoslEntity entity : entities) {
        // A fresh builder is made here but never filled. Only addSimpleTypeFields is used, writing
        // into entityBuilder.
        DynamicObjectBuilderManager dynamicObjectBuilderManager =
            new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataAPIService), typeBuilder.objectType());
        DescribeSObjectDTO describeSObjectDTO =
            metadataAPIService.describeSObject(entity.getName(), new HashMap<>());
        ObjectTypeBuilder entityBuilder = typeBuilder.objectType().id(entity.getName());
        // An entity with no field list gets just an Id string.
        if (CollectionUtils.isNotEmpty(entity.getFields())) {
          for (String fieldName : entity.getFields()) {
            DescribeSObjectDTO.FieldDTO fieldDTO = getField(fieldName, describeSObjectDTO);
            // Field names are matched case-insensitively, and names not found on the sObject are
            // skipped.
            if (fieldDTO != null) {
              dynamicObjectBuilderManager.addSimpleTypeFields(entityBuilder, fieldDTO);
            }
          }
        } else {
          entityBuilder.addField().key(ID).value().stringType();
        }
        // The key is the entity name exactly as written in the query.
        searchRecordsMetadata.addField().key(entity.getName()).value(entityBuilder.build());
      }
    } else {
      searchRecordsMetadata.addField().key(RECORD).value().objectType();
    }
    searchRecordsMetadata.addField().key(SNIPPET).value(buildSnippetStaticMetadata());
    dynamicObjectBuilder.addField().key(SEARCH_RECORDS).value().arrayType().of(searchRecordsMetadata);
    return dynamicObjectBuilder.build();

  }

  /**
   * Returns the first field whose name matches ignoring case, or null.
   */
  private DescribeSObjectDTO.FieldDTO getField(String fieldName, DescribeSObjectDTO describeSObjectDTO) {
    Optional<DescribeSObjectDTO.FieldDTO> fieldDTO =
        describeSObjectDTO.getFields().stream().filter(field -> field.getName().equalsIgnoreCase(fieldName)).findFirst();
    if (fieldDTO.isPresent()) {
      return fieldDTO.get();
    }
    return null;
  }

  /**
   * Build static metadata for snippet, snippet has static fields.
   *
   * @return metadata for snippet
   */
  private ObjectTypeBuilder buildSnippetStaticMetadata() {
    // The snippet has a text string and a wholeFields array of name/value string pairs.
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    ObjectTypeBuilder snippetMetadata = typeBuilder.objectType();
    snippetMetadata.addField().key(TEXT).value().stringType();
    ObjectTypeBuilder wholeFieldsMetadata = typeBuilder.objectType();
    wholeFieldsMetadata.addField().key(NAME).value().stringType();
    wholeFieldsMetadata.addField().key(VALUE).value().stringType();
    snippetMetadata.addField().key(WHOLE_FIELDS).value().arrayType().of(wholeFieldsMetadata);
    return snippetMetadata;
  }
}
