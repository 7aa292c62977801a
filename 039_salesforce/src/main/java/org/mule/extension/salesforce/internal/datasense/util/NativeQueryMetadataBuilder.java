/*
 * Builds a Mule metadata type describing the result of a SOQL query by parsing the query text,
 * reshaping the selected fields into a tree, and then walking that tree against live SObject
 * describes. buildMetadataNativeQuery parses the query and requires a FROM clause. parseQuery
 * turns dotted names and inner queries into nested SoqlField groups. processSubFieldTypes then
 * recurses level by level, describing each SObject type through MetadataService and resolving
 * nested names to related types. It feeds leaf fields to enrichers and nested groups to child
 * DynamicObjectBuilderManager instances, all of which hang off one root object type.
 */
package org.mule.extension.salesforce.internal.datasense.util;

import com.sforce.soap.partner.ChildRelationship;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;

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

/**
 * The NativeQueryMetadataBuilder that creates {@link MetadataType} from a SOQL query String.
 *
 */
public class NativeQueryMetadataBuilder {

  /**
   * Used here for describe calls and also passed to every SObjectFieldFinder and enricher factory
   * created below.
   */
  private MetadataService metadataService;

  /**
   * Creates a new instance of {@link NativeQueryMetadataBuilder} with a given {@link MetadataService}
   *
   * @param metadataService a {@link MetadataService}.
   */
  public NativeQueryMetadataBuilder(MetadataService metadataService) {
    this.metadataService = metadataService;
  }

  /**
   * Builds the metadata for a query in the form of a string.
   *
   * @param nativeQuery a string containing a SOQL query.
   * @return a {@link MetadataType} depending on the query.
   * @throws MetadataResolvingException if the query isn't correct.
   */
  public MetadataType buildMetadataNativeQuery(String nativeQuery) throws MetadataResolvingException {
    // Parses the SOQL text; getFrom() on the result is null when no FROM clause was recovered, and
    // that decides the next two steps.
    SoqlQuery queryData = new SoqlQueryParser().parse(nativeQuery, true);
    // Without a FROM clause the raw parsed fields are kept only so the exception below can list
    // them, since parseQuery reads getFrom() and is reached only when it is present.
    List<SoqlField> fields = queryData.getFrom() == null ? queryData.getFields() : parseQuery(queryData);
    // A query with no FROM clause ends here with FailureCode.UNKNOWN and builds no metadata.
    SoqlFrom queryFrom =
        Optional.ofNullable(queryData.getFrom())
            .orElseThrow(() -> new MetadataResolvingException("The query='" + nativeQuery
                + "' could not be parsed correctly! The following fields where extracted successfully: " + fields,
                                                              FailureCode.UNKNOWN));
    String objectName = queryFrom.getTableName();
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    // The root manager builds an object type whose id is the FROM table name, e.g. Account for
    // SELECT Name FROM Account; nested managers created during recursion attach to it.
    DynamicObjectBuilderManager dynamicObjectBuilderManager =
        new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService), typeBuilder.objectType().id(objectName));
    // A synthetic root field named after the table holds the top-level fields, so the recursion
    // treats the FROM object like any nested relationship and starts by describing it.
    SoqlField firstField = new SoqlField();
    firstField.setName(objectName);
    firstField.setSubFields(fields);
    processSubFieldTypes(firstField, dynamicObjectBuilderManager);
    return dynamicObjectBuilderManager.getMetadata();
  }

  /**
   * Describes the SObject type named by fieldToProcess, then handles each sub-field: leaves are
   * enriched into the current manager, while nested groups are resolved to another SObject type
   * and recursed into with a child manager. Returns its argument unchanged.
   */
  private SoqlField processSubFieldTypes(SoqlField fieldToProcess,
                                         DynamicObjectBuilderManager dynamicObjectBuilderManager)
      throws MetadataResolvingException {

    String sObjectType = fieldToProcess.getName();
    InputMetadataEnricherFactory factory =
        new InputMetadataEnricherFactory(new OutputMetadataEnricherFactoryCreator(metadataService),
                                         new SObjectFieldFinder(metadataService), dynamicObjectBuilderManager, sObjectType);
    // One describe call per nesting level; its fields serve the leaf branch and the parent-lookup
    // branch, its child relationships the fallback branch.
    DescribeSObjectResult result = metadataService.describeSObject(sObjectType, Collections.emptyMap());
    Field[] sObjectFields = result.getFields();
    ChildRelationship[] sObjectRelationships = result.getChildRelationships();

    for (SoqlField soqlSubField : fieldToProcess.getSubFields()) {
      // Leaf names match described fields ignoring case, so name in a query enriches Name; a leaf
      // with no matching described field adds nothing and raises no error.
      if (soqlSubField.getSubFields().isEmpty()) {
        for (Field field : sObjectFields) {
          if (field.getName().equalsIgnoreCase(soqlSubField.getName())) {
            factory.createMetadataEnricher(field).enrich();
          }
        }
      } else {
        SoqlField subFieldToProcess = null;
        // Parent lookups come first: a reference field whose relationship name equals the query
        // name, e.g. Owner for OwnerId, resolves to its first referenceTo type. The loop does not
        // stop at a match, so the last matching field wins.
        for (Field field : sObjectFields) {
          if (field.getType().equals(FieldType.reference)) {
            if (soqlSubField.getName().equalsIgnoreCase(field.getRelationshipName())) {
              subFieldToProcess = new SoqlField(field.getReferenceTo()[0]);
              subFieldToProcess.setSubFields(soqlSubField.getSubFields());
            }
          }
        }

        // Otherwise child relationships are checked by relationship name or by field name, taking
        // the child SObject type of the first match; orElse yields the query name itself, so an
        // unchanged name is read as no match.
        if (subFieldToProcess == null) {
          String subFieldName =
              Stream.of(sObjectRelationships)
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

        // A nested name that matches neither kind of relationship stops the whole build with an
        // exception.
        if (subFieldToProcess == null) {
          throw new MetadataResolvingException("Cannot match field name:" + soqlSubField.getName(), FailureCode.UNKNOWN);
        } else {
          // The complex element is named after the relationship as written in the query, not the
          // resolved SObject type, e.g. Owner.Name on a reference to User nests under Owner.
          DynamicObjectBuilderManager dynamicObjectBuilderManagerSubField =
              new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService),
                                              dynamicObjectBuilderManager.addComplexElement(soqlSubField.getName()));
          // Recursion depth follows the nesting of the query, and each level describes its own
          // resolved SObject type.
          processSubFieldTypes(subFieldToProcess, dynamicObjectBuilderManagerSubField);
        }
      }
    }

    return fieldToProcess;
  }

  /**
   * Turns a parsed query into a field tree by stripping table or alias prefixes, grouping dotted
   * names under their first segment, and appending one nested field per inner query. Requires
   * getFrom() to be non-null on the query and on each inner query.
   */
  private List<SoqlField> parseQuery(SoqlQuery query) {
    // The TreeSet orders and deduplicates fields by SoqlField's own comparison, so a field
    // selected twice collapses to one entry.
    Set<SoqlField> fields = new TreeSet<>();
    Map<String, Set<SoqlField>> complexFields = new HashMap<>();
    String tableNameToLower = query.getFrom().getTableName().toLowerCase();
    String tableNameAliasToLower = Optional.ofNullable(query.getFrom().getAlias()).map(String::toLowerCase).orElse(null);
    String fieldNameToLower;
    for (SoqlField soqlField : query.getFields()) {
      fieldNameToLower = soqlField.getName().toLowerCase();
      // Strips a leading table name or alias followed by a dot, e.g. with FROM Account a, a.Name
      // becomes Name, while AccountId is left unchanged.
      if (fieldNameToLower.startsWith(tableNameToLower + ".")
          || (tableNameAliasToLower != null && fieldNameToLower.startsWith(tableNameAliasToLower + "."))) {
        soqlField.setName(soqlField.getName().substring(soqlField.getName().indexOf('.') + 1));
      }
      // Splits at the first dot only: Owner.Name becomes sub-field Name under group Owner. The
      // group key keeps the query's casing, so Owner.Name and owner.Email form two separate
      // groups.
      int position = soqlField.getName().indexOf(".");
      if (position >= 0) {
        String objectName = soqlField.getName().substring(0, position);
        String fieldName = soqlField.getName().substring(position + 1);
        SoqlField field = new SoqlField();
        field.setName(fieldName);
        Set<SoqlField> listOfSubFields = Optional.ofNullable(complexFields.get(objectName)).orElseGet(TreeSet::new);
        listOfSubFields.add(field);
        complexFields.put(objectName, listOfSubFields);
      } else {
        SoqlField field = new SoqlField();
        field.setName(soqlField.getName());
        fields.add(field);
      }
    }
    for (Map.Entry<String, Set<SoqlField>> entry : complexFields.entrySet()) {
      SoqlField complexField = new SoqlField();
      complexField.setName(entry.getKey());
      complexField.setSubFields(new ArrayList<>(entry.getValue()));
      fields.add(complexField);
    }

    String parentTableNameToLower = query.getFrom().getTableName().toLowerCase();
    String parentTableNameAliasToLower =
        Optional.ofNullable(query.getFrom().getAlias()).map(String::toLowerCase).orElse(null);
    // Each inner query becomes a nested field named after its relationship. The prefix test uses
    // no dot, and indexOf yields -1 when there is none, so with FROM Account an inner FROM
    // Account.Contacts gives Contacts, while an inner FROM Contacts stays Contacts.
    for (SoqlQuery innerQuery : query.getInnerQueries()) {
      SoqlField field = new SoqlField();
      String relationshipNameToLower = innerQuery.getFrom().getTableName().toLowerCase();
      String relationshipName = innerQuery.getFrom().getTableName();
      if (relationshipNameToLower.startsWith(parentTableNameToLower)
          || (parentTableNameAliasToLower != null && relationshipNameToLower.startsWith(parentTableNameAliasToLower))) {
        relationshipName = relationshipName.substring(relationshipName.indexOf('.') + 1);
      }

      // Any remaining dot drops one more leading segment, e.g. an inner FROM a.Contacts under a
      // parent Account with no alias gives Contacts.
      int position = relationshipName.indexOf(".");
      if (position >= 0) {
        relationshipName = relationshipName.substring(position + 1);
      }
      field.setName(relationshipName);

      // The inner query gets the same treatment, so its dotted names and its own inner queries
      // nest one level deeper.
      List<SoqlField> subFields = parseQuery(innerQuery);
      field.setSubFields(subFields);
      fields.add(field);
    }

    return new ArrayList<>(fields);
  }

}
