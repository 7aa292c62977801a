/*
 * Builds output metadata for a SOQL query string. The query is parsed, and parseQuery reshapes its
 * selected fields into a tree: plain fields, dotted parent fields grouped by relationship, and
 * subqueries as nested field lists. processSubFieldTypes then walks that tree level by level. At
 * each level it describes the SObject through MetadataService and lets enrichers add matching
 * fields to that level's builder. Each relationship becomes an array of objects whose element
 * builder is filled by a recursive call. The root object type, with the FROM table name as its id,
 * holds the whole result.
 */
package org.mule.extension.salesforce.internal.datasense.util;

import com.sforce.soap.partner.ChildRelationship;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.mule.extension.salesforce.internal.datasense.util.enricher.InputMetadataEnricherFactory;
import org.mule.extension.salesforce.internal.datasense.util.enricher.OutputMetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.extension.salesforce.internal.service.antlr.nativequery.SoqlQueryParser;
import org.mule.extension.salesforce.internal.service.antlr.nativequery.representation.SoqlField;
import org.mule.extension.salesforce.internal.service.antlr.nativequery.representation.SoqlFrom;
import org.mule.extension.salesforce.internal.service.antlr.nativequery.representation.SoqlQuery;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;

public class NativeQueryMetadataBuilder {

  /**
   * Used for every describe call and passed on to each field finder and enricher factory created
   * here.
   */
  private MetadataService metadataService;

  public NativeQueryMetadataBuilder(MetadataService metadataService) {
    this.metadataService = metadataService;
  }

  public MetadataType buildMetadataNativeQuery(String key) throws MetadataResolvingException {
    SoqlQuery queryData = new SoqlQueryParser().parse(key, true);
    // Fields are gathered before the FROM check so that, when FROM is missing, the error thrown
    // next can list what was parsed.
    List<SoqlField> fields = queryData.getFrom() == null ? queryData.getFields() : parseQuery(queryData);

    SoqlFrom queryFrom = Optional.ofNullable(queryData.getFrom()).orElseThrow(() -> new MetadataResolvingException(
                                                                                                                   "The query='"
                                                                                                                       + key
                                                                                                                       + "' could not be parsed correctly! The following fields where extracted successfully: "
                                                                                                                       + fields,
                                                                                                                   FailureCode.UNKNOWN));
    String objectName = queryFrom.getTableName();

    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    DynamicObjectBuilderManager dynamicObjectBuilderManager =
        new DynamicObjectBuilderManager(new SObjectFieldFinder(this.metadataService), typeBuilder.objectType().id(objectName));
    // Wraps the top-level fields in a synthetic field named after the FROM object. The root is
    // then processed by the same recursion as any related object.
    SoqlField firstField = new SoqlField();
    firstField.setName(objectName);
    firstField.setSubFields(fields);
    this.processSubFieldTypes(firstField, dynamicObjectBuilderManager);
    return dynamicObjectBuilderManager.getMetadata();
  }

  /**
   * Handles one level of the tree. A sub-field with no children is a leaf and is matched, ignoring
   * case, against the describe fields. Each match is enriched, and a leaf with no match adds
   * nothing. A sub-field with children is resolved to a target SObject, and the recursion
   * continues into a list element builder.
   */
  private SoqlField processSubFieldTypes(SoqlField fieldToProcess, DynamicObjectBuilderManager dynamicObjectBuilderManager)
      throws MetadataResolvingException {

    String sObjectType = fieldToProcess.getName();
    // Created per level, so enrichers write into this level's builder and describe this level's
    // SObject type.
    InputMetadataEnricherFactory factory =
        new InputMetadataEnricherFactory(new OutputMetadataEnricherFactoryCreator(this.metadataService),
                                         new SObjectFieldFinder(this.metadataService), dynamicObjectBuilderManager,
                                         sObjectType, this.metadataService,
                                         1);

    DescribeSObjectResult result;
    try {
      // One describe call per level. A ConnectionException is reported as a connection failure
      // naming the level's field.
      result = this.metadataService.describeSObject(sObjectType, Collections.emptyMap());
    } catch (ConnectionException e) {
      throw new MetadataResolvingException("Cannot resolve metadata for field name:" + fieldToProcess.getName(),
                                           FailureCode.CONNECTION_FAILURE, e);
    }

    Field[] sObjectFields = result.getFields();
    ChildRelationship[] sObjectRelationships = result.getChildRelationships();

    for (SoqlField soqlSubField : fieldToProcess.getSubFields()) {
      if (soqlSubField.getSubFields().isEmpty()) {
        for (Field field : sObjectFields) {
          if (field.getName().equalsIgnoreCase(soqlSubField.getName())) {
            factory.createMetadataEnricher(field).enrich();
          }
        }
      } else {
        SoqlField subFieldToProcess = null;
        // Parent relationship: a reference field whose relationshipName matches, for example
        // "Owner" on OwnerId, resolves to its first referenceTo target. The loop does not stop
        // early, so a later match replaces an earlier one.
        for (Field field : sObjectFields) {
          if (field.getType().equals(FieldType.reference)) {
            if (soqlSubField.getName().equalsIgnoreCase(field.getRelationshipName())) {
              subFieldToProcess = new SoqlField(field.getReferenceTo()[0]);
              subFieldToProcess.setSubFields(soqlSubField.getSubFields());
            }
          }
        }

        // Child relationship: the first relationship whose relationshipName or field matches,
        // ignoring case, gives its child SObject. For example, a subquery "Contacts" on Account
        // resolves to "Contact". With no match, orElse returns the sub-field's own name, and the
        // equality check below treats that as unresolved.
        if (subFieldToProcess == null) {
          String subFieldName = Stream.of(sObjectRelationships)
              .filter(relationship -> (relationship.getRelationshipName() != null
                  && relationship.getRelationshipName().equalsIgnoreCase(soqlSubField.getName()))
                  || (relationship.getField() != null && relationship.getField().equalsIgnoreCase(soqlSubField.getName())))
              .findFirst()
              .map(ChildRelationship::getChildSObject)
              .orElse(soqlSubField.getName());

          if (!subFieldName.equals(soqlSubField.getName())) {
            subFieldToProcess = new SoqlField();
            subFieldToProcess.setName(subFieldName);
            subFieldToProcess.setSubFields(soqlSubField.getSubFields());
          }
        }

        // Parent and child relationships are both added as an array keyed by the name used in the
        // query. The nested manager writes into the array's element builder.
        if (subFieldToProcess != null) {
          DynamicObjectBuilderManager dynamicObjectBuilderManagerSubField =
              new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService),
                                              dynamicObjectBuilderManager.addAsList(soqlSubField.getName()));
          processSubFieldTypes(subFieldToProcess, dynamicObjectBuilderManagerSubField);
        } else {
          // A nested sub-field that resolves to no relationship fails the whole resolution.
          throw new MetadataResolvingException("Cannot match field name:" + soqlSubField.getName(), FailureCode.UNKNOWN);
        }
      }
    }
    return fieldToProcess;
  }

  /**
   * Turns a parsed query into a field tree. Each set is a TreeSet, so entries are ordered and
   * duplicates are dropped according to SoqlField's own ordering. Subqueries are parsed
   * recursively.
   */
  private List<SoqlField> parseQuery(SoqlQuery query) {
    Set<SoqlField> fields = new TreeSet<>();
    Map<String, Set<SoqlField>> complexFields = new HashMap<>();
    String tableNameToLower = query.getFrom().getTableName().toLowerCase();
    String tableNameAliasToLower = Optional.ofNullable(query.getFrom().getAlias()).map(String::toLowerCase).orElse(null);

    // Fills the fields (simple and complex fields) to be populated
    for (SoqlField soqlField : query.getFields()) {
      String fieldNameToLower = soqlField.getName().toLowerCase();
      // Only a table-name or alias prefix followed by a dot is stripped. "Account.Name" under FROM
      // Account becomes "Name", while "AccountId" is left unchanged.
      if (fieldNameToLower.startsWith(tableNameToLower + ".")
          || (tableNameAliasToLower != null && fieldNameToLower.startsWith(tableNameAliasToLower + "."))) {
        soqlField.setName(soqlField.getName().substring(soqlField.getName().indexOf('.') + 1));
      }

      // Splits at the first dot only. "Owner.Name" becomes group "Owner" with sub-field "Name".
      int position = soqlField.getName().indexOf(".");
      if (position >= 0) {
        String objectName = soqlField.getName().substring(0, position);
        String fieldName = soqlField.getName().substring(position + 1);
        SoqlField field = new SoqlField();
        field.setName(fieldName);

        // Groups build up across the select list. "Owner.Name" and "Owner.Email" end in one Owner
        // entry with two sub-fields. The put is needed when the set was created new.
        Set<SoqlField> listOfSubFields = Optional.ofNullable(complexFields.get(objectName))
            .orElseGet(TreeSet::new);
        listOfSubFields.add(field);

        complexFields.put(objectName, listOfSubFields);

      } else {
        SoqlField field = new SoqlField();
        field.setName(soqlField.getName());
        fields.add(field);
      }
    }

    // Each group becomes one complex field whose sub-fields are copied to a list.
    for (Map.Entry<String, Set<SoqlField>> entry : complexFields.entrySet()) {
      SoqlField complexField = new SoqlField();
      complexField.setName(entry.getKey());
      complexField.setSubFields(new ArrayList<>(entry.getValue()));
      fields.add(complexField);
    }

    String parentTableNameToLower = query.getFrom().getTableName().toLowerCase();
    String parentTableNameAliasToLower =
        Optional.ofNullable(query.getFrom().getAlias()).map(String::toLowerCase).orElse(null);

    // process subqueries
    for (SoqlQuery innerQuery : query.getInnerQueries()) {
      SoqlField field = new SoqlField();
      String relationshipNameToLower = innerQuery.getFrom().getTableName().toLowerCase();
      String relationshipName = innerQuery.getFrom().getTableName();
      // Strips a leading parent table or alias qualifier. Under FROM Account, "Account.Contacts"
      // becomes "Contacts". A name with no dot is kept whole, because indexOf returns -1 and
      // substring(0) changes nothing.
      if (relationshipNameToLower.startsWith(parentTableNameToLower)
          || (parentTableNameAliasToLower != null && relationshipNameToLower.startsWith(parentTableNameAliasToLower))) {
        relationshipName = relationshipName.substring(relationshipName.indexOf('.') + 1);
      }

      // Any other qualifier is dropped too, keeping the text after the first remaining dot, so
      // "c.Contacts" becomes "Contacts".
      int position = relationshipName.indexOf(".");
      if (position >= 0) {
        relationshipName = relationshipName.substring(position + 1);
      }
      field.setName(relationshipName);
      List<SoqlField> subFields = parseQuery(innerQuery);
      field.setSubFields(subFields);
      fields.add(field);
    }

    // Copied into a list in the TreeSet's order.
    return new ArrayList<>(fields);
  }

}
