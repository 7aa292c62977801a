/*
 * Derives the result type of a native SOQL query. buildMetadataNativeQuery parses the query text
 * and flattens its select list into a tree of SoqlField: dotted names become nested fields and
 * inner queries become child fields. processSubFieldTypes then walks this tree from the FROM
 * object, describing each object through metadataAPIService. A leaf is matched to a described
 * field and handed to an enricher, while a branch is resolved to a referenced parent or a child
 * relationship, opened as a nested object and walked recursively. The same MetadataAPIService is
 * passed to every finder and enricher created along the way.
 */
package org.mule.extension.salesforce.internal.datasense.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.mule.extension.salesforce.internal.datasense.util.enricher.InputMetadataEnricherFactory;
import org.mule.extension.salesforce.internal.datasense.util.enricher.MetadataEnricher;
import org.mule.extension.salesforce.internal.datasense.util.enricher.OutputMetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.antlr.nativequery.SoqlQueryParser;
import org.mule.extension.salesforce.internal.service.antlr.nativequery.representation.SoqlField;
import org.mule.extension.salesforce.internal.service.antlr.nativequery.representation.SoqlFrom;
import org.mule.extension.salesforce.internal.service.antlr.nativequery.representation.SoqlQuery;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.FieldTypeDTO;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;

public class NativeQueryMetadataBuilder {

  private MetadataAPIService metadataAPIService;

  public NativeQueryMetadataBuilder(MetadataAPIService metadataAPIService) {
    this.metadataAPIService = metadataAPIService;
  }

  /**
   * Extracts from the passed SOQL query the queried object name and its fields and translates them in their data type returned
   * from the Metadata Service as a {@link MetadataType}
   * 
   * @param key the key contains the SOQL query
   * @return data type for the query
   */
  public MetadataType buildMetadataNativeQuery(String key) throws MetadataResolvingException {
    SoqlQuery queryData = getSoqlQueryFromMetadataKey(key);
    // parseQuery reads the FROM table name, so it runs only when a FROM was parsed; otherwise the
    // raw fields are kept just for the error message.
    List<SoqlField> fields = queryData.getFrom() == null ? queryData.getFields() : parseQuery(queryData);
    SoqlFrom queryFrom = queryData.getFrom();
    if (queryFrom != null) {
      String objectName = queryFrom.getTableName();

      BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
      DynamicObjectBuilderManager dynamicObjectBuilderManager =
          new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataAPIService), typeBuilder.objectType().id(objectName));
      // A synthetic root field named after the queried object lets the recursion treat the top
      // level like any relationship level.
      SoqlField firstField = new SoqlField();
      firstField.setName(objectName);
      firstField.setSubFields(fields);
      processSubFieldTypes(firstField, dynamicObjectBuilderManager);
      return dynamicObjectBuilderManager.getMetadata();
    } else
      throw new MetadataResolvingException("The query='" + key
          + "' could not be parsed correctly! The following fields where extracted successfully: " + fields, FailureCode.UNKNOWN);
  }

  /**
   * Finds out the data type of all the fields described in the <code>fieldToProcess</code>
   * param and adds those data types to <code>dynamicObjectBuilderManager</code> param
   */
  public SoqlField processSubFieldTypes(SoqlField fieldToProcess, DynamicObjectBuilderManager dynamicObjectBuilderManager)
      throws MetadataResolvingException {
    String sObjectType = fieldToProcess.getName();

    InputMetadataEnricherFactory factory =
        new InputMetadataEnricherFactory(new OutputMetadataEnricherFactoryCreator(this.metadataAPIService),
                                         new SObjectFieldFinder(metadataAPIService), dynamicObjectBuilderManager, sObjectType);

    // One describe call per tree level supplies both the plain fields and the child relationships.
    DescribeSObjectDTO result = metadataAPIService.describeSObject(sObjectType, Collections.emptyMap());

    List<DescribeSObjectDTO.FieldDTO> sObjectFields = result.getFields();
    List<DescribeSObjectDTO.ChildRelationshipDTO> sObjectRelationships = result.getChildRelationships();

    for (SoqlField soqlSubField : fieldToProcess.getSubFields()) {
      // A field with subfields is a relationship: a parent reference is tried first, then a child
      // relationship, and the walk fails if neither matches.
      if (!soqlSubField.getSubFields().isEmpty()) {
        SoqlField subFieldToProcess = getNewFieldIfReferenceRelation(sObjectFields, soqlSubField);

        if (subFieldToProcess == null)
          subFieldToProcess = getNewFieldIfChildRelation(soqlSubField, sObjectRelationships);

        if (subFieldToProcess == null)
          throw new MetadataResolvingException("Cannot match field name:" + soqlSubField.getName(), FailureCode.UNKNOWN);

        // The nested object is keyed by the name as written in the query, while the recursion
        // describes the resolved target object.
        DynamicObjectBuilderManager dynamicObjectBuilderManagerSubField =
            new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataAPIService),
                                            dynamicObjectBuilderManager.addComplexElement(soqlSubField.getName()));
        processSubFieldTypes(subFieldToProcess, dynamicObjectBuilderManagerSubField);
      } else {
        // Leaves match case-insensitively; a name with no described field is skipped without
        // error, and each match gets its own enricher call.
        for (DescribeSObjectDTO.FieldDTO f : sObjectFields) {
          if (f.getName().equalsIgnoreCase(soqlSubField.getName())) {
            MetadataEnricher enricher = factory.createMetadataEnricher(f);
            enricher.enrich();
          }
        }
      }
    }
    return fieldToProcess;
  }

  /**
   * If a field has references to other objects then it retrieves the referred object for that field
   */
  private SoqlField getNewFieldIfReferenceRelation(List<DescribeSObjectDTO.FieldDTO> sObjectFields, SoqlField soqlSubField) {
    // Only REFERENCE fields are considered, and only their first referenceTo entry is used. For
    // example, on Contact the query branch Account with subfield Name matches relationship Account
    // and gives SoqlField("Account") with subfields [Name]. If several fields match, the last one
    // wins.
    SoqlField result = null;

    for (DescribeSObjectDTO.FieldDTO f : sObjectFields) {
      if (f.getType().equals(FieldTypeDTO.REFERENCE))
        if (soqlSubField.getName().equalsIgnoreCase(f.getRelationshipName())) {
          result = new SoqlField((String) f.getReferenceTo().get(0));
          result.setSubFields(soqlSubField.getSubFields());
        }
    }

    return result;
  }

  /**
   * If a field is a relation then it retrieves the name of the object referred by that field's relation.
   */
  public SoqlField getNewFieldIfChildRelation(SoqlField field,
                                              List<DescribeSObjectDTO.ChildRelationshipDTO> sObjectRelationships) {
    // Matches either the relationship name or the field name and replaces it with the child
    // sObject name, stopping at the first match. A result is built only when the resolved name
    // differs case-sensitively from the query name; otherwise null is returned.
    String subFieldName = field.getName();
    SoqlField result = null;
    boolean foundRelationship = false;

    for (DescribeSObjectDTO.ChildRelationshipDTO relationship : sObjectRelationships) {
      if (relationship.getRelationshipName() != null && relationship.getRelationshipName().equalsIgnoreCase(subFieldName)) {
        subFieldName = relationship.getChildSObject();
        foundRelationship = true;
      } else if (relationship.getField() != null && relationship.getField().equalsIgnoreCase(subFieldName)) {
        subFieldName = relationship.getChildSObject();
        foundRelationship = true;
      }
      if (foundRelationship)
        break;
    }

    if (!subFieldName.equals(field.getName())) {
      result = new SoqlField();
      result.setName(subFieldName);
      result.setSubFields(field.getSubFields());
    }

    return result;
  }

  public SoqlQuery getSoqlQueryFromMetadataKey(String query) {
    SoqlQueryParser parser = new SoqlQueryParser();
    return parser.parse(query);
  }

  public List<SoqlField> parseQuery(SoqlQuery query) {
    // The TreeSet sorts the fields and drops any that compare equal, so the outer fields and the
    // inner-query fields are merged into one ordered list.
    Set<SoqlField> fields = new TreeSet<>();
    fields.addAll(parseQueryFields(query));
    fields.addAll(parseInnerQueries(query, query.getInnerQueries()));
    return new ArrayList<>(fields);
  }

  private List<SoqlField> parseQueryFields(SoqlQuery query) {
    List<SoqlField> resultedFields = new ArrayList<>();

    Set<SoqlField> setOfResultedFields = new TreeSet<>();
    Map<String, Set<SoqlField>> complexFields = new HashMap<>();

    // Lowercased so that prefix tests ignore case.
    String tableNameToLower = query.getFrom().getTableName().toLowerCase();
    String tableNameAliasToLower = query.getFrom().getAlias() != null ? query.getFrom().getAlias().toLowerCase() : null;

    for (SoqlField s : query.getFields()) {
      String fieldNameToLower = s.getName().toLowerCase();
      // A name starting with the table name or alias and a dot loses its first segment, so with
      // alias a, "a.Name" becomes "Name", while "Account.Name" under FROM Contact a is kept.
      if ((fieldNameToLower.startsWith(tableNameToLower + "."))
          || (tableNameAliasToLower != null && fieldNameToLower.startsWith(tableNameAliasToLower + "."))) {
        // This renames the parsed query's own field objects in place.
        s.setName(s.getName().substring(s.getName().indexOf('.') + 1));
      }

      // Only the first dot splits the name. With FROM Contact c, the fields c.Name, Account.Name
      // and Account.Id give a leaf Name and a branch Account with subfields [Id, Name].
      int position = s.getName().indexOf(".");
      if (position >= 0) {
        String objectName = s.getName().substring(0, position);
        String fieldName = s.getName().substring(position + 1);
        SoqlField field = new SoqlField();
        field.setName(fieldName);

        Set<SoqlField> listOfSubFields = complexFields.get(objectName);
        if (listOfSubFields != null) {
          listOfSubFields.add(field);
          complexFields.put(objectName, listOfSubFields);

        } else {
          listOfSubFields = new TreeSet<>();
          listOfSubFields.add(field);
          complexFields.put(objectName, listOfSubFields);
        }
      } else {
        SoqlField field = new SoqlField();
        field.setName(s.getName());
        setOfResultedFields.add(field);
      }
    }

    // Each first segment becomes one branch whose subfields come out in TreeSet order.
    for (Map.Entry<String, Set<SoqlField>> entry : complexFields.entrySet()) {
      SoqlField complexField = new SoqlField();
      complexField.setName(entry.getKey());
      complexField.setSubFields(new ArrayList<>(entry.getValue()));
      setOfResultedFields.add(complexField);
    }

    resultedFields.addAll(setOfResultedFields);
    return resultedFields;
  }

  private List<SoqlField> parseInnerQueries(SoqlQuery parentQuery, List<SoqlQuery> innerQueries) {

    String parentTableNameToLower = parentQuery.getFrom().getTableName().toLowerCase();
    String parentTableNameAliasToLower =
        parentQuery.getFrom().getAlias() != null ? parentQuery.getFrom().getAlias().toLowerCase() : null;

    List<SoqlField> fields = new ArrayList<>();

    for (SoqlQuery innerQuery : innerQueries) {
      SoqlField field = new SoqlField();

      String relationshipNameToLower = innerQuery.getFrom().getTableName().toLowerCase();
      String relationshipName = innerQuery.getFrom().getTableName();
      // The prefix test has no dot, so a name such as AccountHistories under FROM Account also
      // passes; substring(indexOf('.') + 1) is then substring(0) and leaves it unchanged.
      if ((relationshipNameToLower.startsWith(parentTableNameToLower))
          || (parentTableNameAliasToLower != null && relationshipNameToLower.startsWith(parentTableNameAliasToLower))) {
        relationshipName = relationshipName.substring(relationshipName.indexOf('.') + 1);
      }

      // Any remaining dotted prefix is dropped as well, so FROM Account a with an inner FROM
      // a.Contacts yields the field Contacts.
      int position = relationshipName.indexOf(".");
      if (position >= 0)
        relationshipName = relationshipName.substring(position + 1);

      field.setName(relationshipName);
      // Each inner query is flattened recursively, so nested inner queries become deeper child
      // fields.
      List<SoqlField> subFields = this.parseQuery(innerQuery);
      field.setSubFields(subFields);
      fields.add(field);
    }
    return fields;
  }
}
