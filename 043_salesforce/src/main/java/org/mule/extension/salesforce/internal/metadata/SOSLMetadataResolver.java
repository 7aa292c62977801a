/*
 * Builds the output type of a SOSL search from the query text given as the metadata key. The query
 * is parsed into its entities, and each entity is described over the connection. Only the fields
 * the query names are kept, and they become one object type per entity. Those entity types sit
 * side by side on a single record type, together with a snippet object. That record type is the
 * element of the "searchRecords" array, next to a "queryId" string and a "searchResultsMetadata"
 * object. A query that names no entities gets one open "record" object in place of the entity
 * types.
 */
package org.mule.extension.salesforce.internal.metadata;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.metadata.util.MetadataUtil;
import org.mule.extension.salesforce.internal.model.service.antlr.soslquery.SoslEntity;
import org.mule.extension.salesforce.internal.model.service.antlr.soslquery.SoslQuery;
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.extension.salesforce.internal.service.MetadataServiceImpl;
import org.mule.extension.salesforce.internal.service.antlr.soslquery.SoslQueryParser;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * An output metadata resolver for SOSL queries.
 */
public class SOSLMetadataResolver implements OutputTypeResolver<String> {

  @Override
  public String getResolverName() {
    return SOSLMetadataResolver.class.getSimpleName();
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String key) throws MetadataResolvingException, ConnectionException {
    // A new metadata service is built around the context's connection on each call, so no describe
    // results are kept between resolutions.
    ForceWSCConnection connection = MetadataUtil.extractConnection(metadataContext);
    MetadataService metadataService = new MetadataServiceImpl(connection);
    SoslQueryParser soslQueryParser = new SoslQueryParser();

    // The metadata key is the full SOSL query text, not an object name; the entities parsed from
    // it decide which typed fields the record shape has.
    SoslQuery queryData = soslQueryParser.parse(key);
    List<SoslEntity> entities = queryData.getEntities();

    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    ObjectTypeBuilder dynamicObjectBuilder = typeBuilder.objectType();
    // "searchResultsMetadata" holds two arrays whose element types are open objects with no
    // declared fields, so their contents are not typed further.
    dynamicObjectBuilder.addField().key("queryId").value().stringType();
    ObjectTypeBuilder searchResultsMetadata = typeBuilder.objectType();
    searchResultsMetadata.addField().key("entityLabelMetadata").value().arrayType().of(typeBuilder.objectType());
    searchResultsMetadata.addField().key("entityMetadata").value().arrayType().of(typeBuilder.objectType());
    dynamicObjectBuilder.addField().key("searchResultsMetadata").value(searchResultsMetadata);

    ObjectTypeBuilder searchRecordsMetadata = typeBuilder.objectType();
    // If there are entities, build an object type for each of them
    if (CollectionUtils.isNotEmpty(entities)) {
      for (SoslEntity entity : entities) {
        // Each entity gets a fresh manager around its own object builder, so field handling for
        // one entity does not touch another's.
        DynamicObjectBuilderManager dynamicObjectBuilderManager = new DynamicObjectBuilderManager(typeBuilder.objectType());
        // One describe call is made per entity, so a query that returns three objects makes three
        // remote calls before the type is complete.
        DescribeSObjectResult describeSObjectResultDTO = metadataService.describeSObject(entity.getName(),  new HashMap<>(), new ReadTimeoutParams(0, TimeUnit.SECONDS));
        // The entity's name is used as the type id of its object type.
        ObjectTypeBuilder entityBuilder = typeBuilder.objectType().id(entity.getName());
        if (CollectionUtils.isNotEmpty(entity.getFields())) {
          for (String fieldName : entity.getFields()) {
            // Field names are matched case-insensitively against the describe result, and names the
            // describe does not list are skipped without error.
            describeSObjectResultDTO.getFields().stream().filter(field -> field.getName().equalsIgnoreCase(fieldName)).findFirst().ifPresent(fieldDTO -> dynamicObjectBuilderManager.addSimpleTypeFields(entityBuilder, fieldDTO));
          }
        }
        else {
          // An entity listed without a field list is typed with only a string "Id"; for example, a
          // query returning Account(Name) and Contact gives Account its described Name field and
          // Contact just Id.
          entityBuilder.addField().key("Id").value().stringType();
        }
        // Each entity is a field keyed by its name on the one shared record object, so a record
        // type shows every queried entity at once rather than one type per record.
        searchRecordsMetadata.addField().key(entity.getName()).value(entityBuilder.build());
      }
    }
    // If there are no entities, put a generic type instead
    else {
        // With no entities there is nothing to describe, so the record carries a single open
        // object under "record".
        searchRecordsMetadata.addField().key("record").value().objectType();
    }

    // Snippet metadata
    BaseTypeBuilder baseTypeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    ObjectTypeBuilder snippetMetadata = baseTypeBuilder.objectType();
    snippetMetadata.addField().key("text").value().stringType();
    ObjectTypeBuilder wholeFieldsMetadata = baseTypeBuilder.objectType();
    wholeFieldsMetadata.addField().key("name").value().stringType();
    wholeFieldsMetadata.addField().key("value").value().stringType();
    snippetMetadata.addField().key("wholeFields").value().arrayType().of(wholeFieldsMetadata);
    // The snippet is added after the entity fields in both branches, so every record type has a
    // "snippet" with "text" and an array of name/value "wholeFields".
    searchRecordsMetadata.addField().key("snippet").value(snippetMetadata);
    // "searchRecords" is an array whose elements all share this one combined record type.
    dynamicObjectBuilder.addField().key("searchRecords").value().arrayType().of(searchRecordsMetadata);

    return dynamicObjectBuilder.build();
  }

  @Override
  public String getCategoryName() {
    return "SOSLMetadataCategory";
  }
}
