package org.mule.modules.salesforce.category.util;

import com.sforce.soap.partner.ChildRelationship;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.enricher.InputMetadataEnricherFactory;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.modules.salesforce.antlr.nativequery.SoqlQueryParser;
import org.mule.modules.salesforce.antlr.nativequery.representation.SoqlField;
import org.mule.modules.salesforce.antlr.nativequery.representation.SoqlFrom;
import org.mule.modules.salesforce.antlr.nativequery.representation.SoqlQuery;
import org.mule.modules.salesforce.config.AbstractConfig;
import org.mule.modules.salesforce.exception.SalesforceConnectionException;
import org.mule.modules.salesforce.extension.operation.SalesforceConnectorOperations;
import org.mule.modules.salesforce.groups.InformationParameters;
import org.mule.runtime.api.metadata.MetadataKey;

/**
 * Metadata helper for Native SOQL query
 */
public class NativeQueryMetadataBuilder {

  private final AbstractConfig config;
  private final SalesforceConnectorOperations connector;

  public NativeQueryMetadataBuilder(AbstractConfig config, SalesforceConnectorOperations connector) {
    this.connector = connector;
    this.config = config;
  }

  /**
   * Based on provided metadataKey generates metadata for output in actual case in output generated for some select query
   * as example the select * from Account
   *
   * @param key - holds soql query for which need to create metadata
   * @return - metadata for provided query
   * @throws SalesforceException - Trows Salesforce exception
   */
  public MetadataType buildMetadataNativeQuery(MetadataKey key) throws SalesforceException {

    // The key id is the SOQL text itself and is parsed on every call.
    SoqlQuery queryData = getSoqlQueryFromMetadataKey(key);
    List<SoqlField> fields = queryData.getFrom() == null ? queryData.getFields() : parseQuery(queryData);
    SoqlFrom queryFrom = queryData.getFrom();

    // A query without a FROM clause is reported as unparsable, listing the fields that were
    // extracted.
    if (queryFrom != null) {
      String objectName = queryFrom.getTableName();

      new BaseTypeBuilder(JavaTypeLoader.JAVA);
      DynamicObjectBuilderManager dynamicObjectBuilderManager = null;

      // A synthetic root field named after the FROM object holds the query fields as children, so
      // the recursive walk starts at the queried SObject.
      SoqlField firstField = new SoqlField();
      firstField.setName(objectName);
      firstField.setSubFields(fields);
      processSubFieldTypes(firstField, dynamicObjectBuilderManager);

      return dynamicObjectBuilderManager.getMetadata();
    } else {
      throw new SalesforceException("The query='" + key.getId() + "' could not be parsed correctly! The following fields where extracted successfully: " + fields);
    }
  }

  /**
   * Process SOQLField by it's sub-fields and returns enriched SoqlField
   * @param fieldToProcess
   * @param dynamicObjectBuilderManager
   * @return the processed field
   * @throws SalesforceConnectionException
   */
  public SoqlField processSubFieldTypes(SoqlField fieldToProcess, DynamicObjectBuilderManager dynamicObjectBuilderManager) throws SalesforceConnectionException {
    // Each level makes one describe call for the object named by the field, so a query with nested
    // relationships costs one call per level.
    String sObjectType = fieldToProcess.getName();

    InputMetadataEnricherFactory factory = null;
    Field[] sObjectFields;
    ChildRelationship[] sObjectRelationships;
    try {
      InformationParameters informationParam = new InformationParameters();
      informationParam.setType(sObjectType);
      DescribeSObjectResult result = this.connector.describeSobject(config, informationParam, null);
      sObjectFields = result.getFields();
      sObjectRelationships = result.getChildRelationships();
    } catch (ConnectionException e) {
      throw new SalesforceConnectionException(e);
    }

    List<SoqlField> subFieldsFromQuery = fieldToProcess.getSubFields();
    for (SoqlField subFieldFromQuery : subFieldsFromQuery) {

      // A field with sub-fields is a relationship or inner query; its name is first resolved to
      // the child SObject so the recursive describe targets a real object.
      if (!subFieldFromQuery.getSubFields().isEmpty()) {
        //create a new enriching object from the current child and process it
        SoqlField subFieldToProcess = getNewFieldIfRelationship(subFieldFromQuery, sObjectRelationships);
        DynamicObjectBuilderManager dynamicObjectBuilderManagerSubField = null;
        processSubFieldTypes(subFieldToProcess, dynamicObjectBuilderManagerSubField);
      } else {
        //process simple field
        for (Field f : sObjectFields) {
          if (f.getName().equalsIgnoreCase(subFieldFromQuery.getName())) {
          }
        }

      }
    }
    return fieldToProcess;
  }

  /**
   * Returns a field named after the child SObject when the given field names a child relationship,
   * otherwise the given field itself.
   *
   * @return the field to process
   */
  public SoqlField getNewFieldIfRelationship(SoqlField field, ChildRelationship[] sObjectRelationships) {
    String subFieldName = field.getName();
    SoqlField result = field;
    boolean foundRelationship = false;
    // Matching is case-insensitive, checks the relationship name before the field name, and stops
    // at the first relationship that matches.
    for (ChildRelationship relationship : sObjectRelationships) {
      if (relationship.getRelationshipName() != null
          && relationship.getRelationshipName().equalsIgnoreCase(subFieldName)) {
        subFieldName = relationship.getChildSObject();
        foundRelationship = true;
      } else if (relationship.getField() != null
          && relationship.getField().equalsIgnoreCase(subFieldName)) {
        subFieldName = relationship.getChildSObject();
        foundRelationship = true;
      }
      if (foundRelationship) {
        break;
      }
    }
    // Example: "Contacts" matching a relationship whose child SObject is "Contact" yields a new
    // field named "Contact" with the same sub-fields; without a match the given field is returned.
    if (!subFieldName.equals(field.getName())) {
      result = new SoqlField();
      result.setName(subFieldName);
      result.setSubFields(field.getSubFields());
    }
    return result;
  }

  /**
   * Taking query from cached MetadataKey id
   *
   * @param key - transformed query
   * @return - parsed query
   */
  public SoqlQuery getSoqlQueryFromMetadataKey(MetadataKey key) {
    String query = key.getId();

    SoqlQueryParser parser = new SoqlQueryParser();
    return parser.parse(query);
  }

  /**
   * @param query - parsed query from where we need to extract SObject data for creating metadata
   * @return the fields of the query and of its inner queries
   */
  public List<SoqlField> parseQuery(SoqlQuery query) {
    // Fields are sorted by SoqlField's ordering, and entries that compare equal are kept only
    // once.
    Set<SoqlField> fields = new TreeSet<>(); //TODO Find better solution of TreeSet implementation to have ordered metadata fields

    fields.addAll(parseQueryFields(query));
    // Inner queries become fields named after their relationship, with their own parsed fields as
    // children.
    fields.addAll(parseInnerQueries(query, query.getInnerQueries()));

    return new ArrayList<>(fields);
  }

  /**
   * This allows parsing sub-queries in the same way as a base query
   *
   * @param query
   * @return
   */
  private List<SoqlField> parseQueryFields(SoqlQuery query) {
    //TODO the field alias handling is flawed for (at least) Relationship Queries
    List<SoqlField> resultedFields = new ArrayList<>();
    Set<SoqlField> setOfResultedFields = new TreeSet<>();

    Map<String, Set<SoqlField>> complexFields = new HashMap<>();

    //From table and alias to lower
    String tableNameToLower = query.getFrom().getTableName().toLowerCase();
    // The alias is optional, so a null alias means only the table-name prefix is stripped.
    String tableNameAliasToLower = query.getFrom().getAlias() != null ? query.getFrom().getAlias().toLowerCase() : null;

    for (SoqlField s : query.getFields()) {
      //remove prefix inserted by the user before the fields declaration f.e: select A.name, B.id from Class as A.*
      String fieldNameToLower = s.getName().toLowerCase();
      // Strips a leading table or alias prefix with its dot: with FROM Account a, "Account.Name" and
      // "a.Name" both become "Name", while "AccountId" stays unchanged.
      if (fieldNameToLower.startsWith(tableNameToLower + ".")
          || (tableNameAliasToLower != null && fieldNameToLower.startsWith(tableNameAliasToLower + "."))) {
        s.setName(s.getName().substring(s.getName().indexOf('.') + 1));
      }

      // Splits at the first dot only: "Owner.Manager.Name" gives the object "Owner" with the
      // single sub-field "Manager.Name".
      int position = s.getName().indexOf(".");
      if (position >= 0) {
        String objectName = s.getName().substring(0, position);
        String fieldName = s.getName().substring(position + 1);
        SoqlField field = new SoqlField();
        field.setName(fieldName);

        // Fields sharing a prefix are grouped, so "Owner.Name" and "Owner.Email" end up under one
        // "Owner" field.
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
        //simple field
        SoqlField field = new SoqlField();
        field.setName(s.getName());
        setOfResultedFields.add(field);
      }

    }
    // Each group becomes one complex field; sorting in the TreeSet removes the dependence on
    // HashMap iteration order.
    for (Map.Entry<String, Set<SoqlField>> entry : complexFields.entrySet()) {
      SoqlField complexField = new SoqlField();
      complexField.setName(entry.getKey());
      complexField.setSubFields(new ArrayList<>(entry.getValue())); //TODO Change subFields type from list to set

      setOfResultedFields.add(complexField);
    }

    resultedFields.addAll(setOfResultedFields);
    return resultedFields;
  }

  /**
   * This allows that child/nested queries to be handled in the same way as the main one
   *
   * @param parentQuery
   * @param innerQueries
   * @return
   */
  private List<SoqlField> parseInnerQueries(SoqlQuery parentQuery, List<SoqlQuery> innerQueries) {
    //From table and alias to lower
    String parentTableNameToLower = parentQuery.getFrom().getTableName().toLowerCase();
    String parentTableNameAliasToLower = parentQuery.getFrom().getAlias() != null ? parentQuery.getFrom().getAlias().toLowerCase() : null;

    List<SoqlField> fields = new ArrayList<>();

    for (SoqlQuery innerQuery : innerQueries) {
      SoqlField field = new SoqlField();

      String relationshipNameToLower = innerQuery.getFrom().getTableName().toLowerCase();
      String relationshipName = innerQuery.getFrom().getTableName();

      // Same prefix stripping for the inner FROM: with outer FROM Account, "Account.Contacts"
      // becomes "Contacts".
      if (relationshipNameToLower.startsWith(parentTableNameToLower)
          || (parentTableNameAliasToLower != null && relationshipNameToLower.startsWith(parentTableNameAliasToLower))) {
        relationshipName = relationshipName.substring(relationshipName.indexOf('.') + 1);
      }
      // Anything left before a dot is dropped, so only the last relationship segment names the
      // field.
      int position = relationshipName.indexOf(".");
      if (position >= 0) {
        relationshipName = relationshipName.substring((position + 1));
      }

      field.setName(relationshipName);

      // Recursing through parseQuery handles inner queries nested to any depth, each against its
      // own FROM clause.
      List<SoqlField> subFields = this.parseQuery(innerQuery);

      field.setSubFields(subFields);
      fields.add(field);
    }

    return fields;
  }
}
