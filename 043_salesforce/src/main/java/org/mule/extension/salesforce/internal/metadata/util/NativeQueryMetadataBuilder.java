package org.mule.extension.salesforce.internal.metadata.util;

import static java.util.Collections.emptyMap;
import static java.util.Optional.ofNullable;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field.FieldType.REFERENCE;
import static org.mule.runtime.api.metadata.resolving.FailureCode.UNKNOWN;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.ChildRelationship;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.metadata.util.enricher.InputMetadataEnricherFactory;
import org.mule.extension.salesforce.internal.model.service.antlr.nativequery.SoqlField;
import org.mule.extension.salesforce.internal.model.service.antlr.nativequery.SoqlFrom;
import org.mule.extension.salesforce.internal.model.service.antlr.nativequery.SoqlQuery;
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.extension.salesforce.internal.service.antlr.nativequery.SoqlQueryParser;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;

/**
 * Builds the output metadata of a Native Query
 *
 * Use the SOQL parser to parse query entered by the user, then builds the metadata based on information
 * from describe of Salesforce
 *
 */
public class NativeQueryMetadataBuilder {

  /**
   * Only collaborator; every describe request made while building metadata goes through it.
   */
  private MetadataService metadataService;

  public NativeQueryMetadataBuilder(MetadataService metadataService) {
    this.metadataService = metadataService;
  }

  /**
   * Build the metadata of a Native query
   *
   * @param key the query string entered by the user
   * @return output metadata for the query
   * @throws MetadataResolvingException in case of error when resolving metadata for a query
   */
  public MetadataType buildMetadataNativeQuery(String key)
    throws MetadataResolvingException {
    SoqlQuery queryData = new SoqlQueryParser().parse(key, true);

    // The error below reports the fields extracted here.
    boolean hasTable = queryData.getFrom() != null && queryData.getFrom().getTableName() != null;
    List<SoqlField> fields = hasTable ? parseQuery(queryData) : queryData.getFields();

    // Every field type is looked up on the FROM object, so a query without one cannot be resolved.
    SoqlFrom queryFrom = ofNullable(hasTable ? queryData.getFrom() : null)
      .orElseThrow(() -> new MetadataResolvingException("The query='" + key
        + "' could not be parsed correctly! The following fields where extracted successfully: "
        + fields,
                                                        FailureCode.UNKNOWN));

    String objectName = queryFrom.getTableName();

    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    // The root type takes the FROM table name as its id, e.g. "Account" for SELECT Id FROM
    // Account.
    DynamicObjectBuilderManager dynamicObjectBuilderManager =
      new DynamicObjectBuilderManager(typeBuilder.objectType().id(objectName));

    // A synthetic field named after the FROM table wraps the top-level fields, so the root and
    // every nested relationship go through the same recursive routine.
    SoqlField firstField = new SoqlField();
    firstField.setName(objectName);
    firstField.setSubFields(fields);

    processSubFieldTypes(firstField, dynamicObjectBuilderManager);

    return dynamicObjectBuilderManager.getMetadata();
  }

  /**
   * For each sub-fields included inside the given node, gets metadata of this field and link the metadata to
   * the dynamic metadata that is being built.
   *
   * @param fieldToProcess object to process
   * @param dynamicObjectBuilderManager to link metadata to
   * @return the {@link SoqlField} object to process to correlate the objects names defined from the
   *         SOQL Query with the ones available from a SObject
   * @throws MetadataResolvingException in case of error when resolving metadata for an SObject or subObject
   */
  private SoqlField processSubFieldTypes(SoqlField fieldToProcess,
                                         DynamicObjectBuilderManager dynamicObjectBuilderManager)
    throws MetadataResolvingException {
    String sObjectType = fieldToProcess.getName();

    InputMetadataEnricherFactory factory =
      new InputMetadataEnricherFactory(dynamicObjectBuilderManager, sObjectType);

    // One describe request per object level: a query with one lookup and one subquery triggers
    // three requests.
    DescribeSObjectResult result = metadataService.describeSObject(sObjectType, emptyMap(),
                                                                   new ReadTimeoutParams(0, SECONDS));

    List<Field> sObjectFields = result.getFields();
    List<ChildRelationship> sObjectRelationships = result.getChildRelationships();

    for (SoqlField soqlSubField : fieldToProcess.getSubFields()) {
      // A field without sub-fields is a plain column. One with sub-fields is a lookup or a
      // subquery and needs its own describe.
      if (soqlSubField.getSubFields().isEmpty()) {

        processEmptySubFields(factory, sObjectFields, soqlSubField);

      } else {
        SoqlField subFieldToProcess = null;

        // Lookups are tried first: a REFERENCE field whose relationship name matches, e.g.
        // "Owner", resolves to its referenced type.
        subFieldToProcess = processSubFields(sObjectFields, soqlSubField, subFieldToProcess);

        if (subFieldToProcess == null) {
          // Then child relationships are tried. The queried name comes back unchanged when nothing
          // matches, and the equality check treats that as no match.
          String subFieldName = getSubFieldName(sObjectRelationships, soqlSubField);
          if (!subFieldName.equals(soqlSubField.getName())) {
            subFieldToProcess = new SoqlField();
            subFieldToProcess.setName(subFieldName);
            subFieldToProcess.setSubFields(soqlSubField.getSubFields());
          }
        }

        if (subFieldToProcess == null) {
          // Neither a lookup nor a child relationship matched, so there is no object to describe
          // and resolution fails.
          throw new MetadataResolvingException("Cannot match field name:" + soqlSubField.getName(), UNKNOWN);
        }

        // The nested type is added as a list under the name written in the query, not the resolved
        // SObject name, for lookups and subqueries alike.
        DynamicObjectBuilderManager dynamicObjectBuilderManagerSubField =
          new DynamicObjectBuilderManager(dynamicObjectBuilderManager.addAsList(soqlSubField.getName()));

        // Recursion depth follows the nesting in the query.
        processSubFieldTypes(subFieldToProcess, dynamicObjectBuilderManagerSubField);
      }
    }
    return fieldToProcess;
  }

  /**
   * Case-insensitive match on either the relationship name or the field. The first match wins and
   * its child SObject name is returned.
   */
  private static String getSubFieldName(List<ChildRelationship> sObjectRelationships, SoqlField soqlSubField) {
    return sObjectRelationships
      .stream()
      .filter(relationship -> (relationship.getRelationshipName() != null &&
        relationship.getRelationshipName().equalsIgnoreCase(soqlSubField.getName())) ||
        (relationship.getField() != null &&
          relationship.getField().equalsIgnoreCase(soqlSubField.getName())))
      .findFirst()
      .map(ChildRelationship::getChildSObject)
      .orElse(soqlSubField.getName());
  }

  /**
   * The loop has no break, so when several REFERENCE fields share the relationship name the last
   * one wins. Only the first referenceTo entry is used, so a polymorphic lookup resolves to its
   * first target. Returns the passed value when nothing matches.
   */
  private static SoqlField processSubFields(List<Field> sObjectFields, SoqlField soqlSubField,
                                            SoqlField subFieldToProcess) {
    for (Field field : sObjectFields) {
      if (field.getType().equals(REFERENCE) &&
        soqlSubField.getName().equalsIgnoreCase(field.getRelationshipName())) {
        subFieldToProcess = new SoqlField(field.getReferenceTo().get(0));
        subFieldToProcess.setSubFields(soqlSubField.getSubFields());
      }
    }
    return subFieldToProcess;
  }

  /**
   * Case-insensitive name match. A queried column with no matching field adds nothing and raises
   * no error.
   */
  private static void processEmptySubFields(InputMetadataEnricherFactory factory, List<Field> sObjectFields,
                                            SoqlField soqlSubField) {
    for (Field field : sObjectFields) {

      if (field.getName().equalsIgnoreCase(soqlSubField.getName())) {

        factory.createMetadataEnricher(field).enrich();
      }
    }
  }

  /**
   * Initialize a List of SoqlFields from a query and fills in information about
   * the current query
   */
  private List<SoqlField> parseQuery(SoqlQuery query) {
    // TreeSet orders and deduplicates by SoqlField's compareTo, so the result does not follow
    // query order.
    Set<SoqlField> fields = new TreeSet<>();
    Map<String, Set<SoqlField>> complexFields = new HashMap<>();

    // Prefix checks use the lowercased table name, so "ACCOUNT.Name" matches FROM Account.
    String tableNameToLower = query.getFrom().getTableName().toLowerCase();
    String tableNameAliasToLower = ofNullable(query.getFrom().getAlias()).map(String::toLowerCase).orElse(null);
    for (SoqlField soqlField : query.getFields()) {
      String fieldNameToLower = soqlField.getName().toLowerCase();

      if (isFieldStartingWithTableName(tableNameToLower, tableNameAliasToLower, fieldNameToLower)) {
        // Drops only the first segment: "Account.Owner.Name" becomes "Owner.Name".
        soqlField.setName(soqlField.getName().substring(soqlField.getName().indexOf('.') + 1));
      }

      int position = (soqlField.getName().indexOf('.'));

      // Handle dot notation case
      // Cases to handle :
      // - Not a dot notation case
      // - dot notation with no renaming
      // - dot notation with renaming (AS notation)
      if (position >= 0) {
        // Splits at the first dot only: "Owner.Manager.Name" gives object "Owner" and the single
        // leaf name "Manager.Name".
        String objectName = soqlField.getName().substring(0, position);
        String fieldName = soqlField.getName().substring(position + 1);
        SoqlField field = new SoqlField();
        field.setName(fieldName);

        // Fields sharing a prefix are grouped into one entry. The key keeps its case, so
        // "Owner.Name" and "owner.Id" form two groups.
        Set<SoqlField> complexField = ofNullable(complexFields.get(objectName)).orElseGet(TreeSet::new);
        complexField.add(field);

        complexFields.put(objectName, complexField);
      } else {
        SoqlField field = new SoqlField();
        field.setName(soqlField.getName());
        fields.add(field);
      }

    }

    // Each group becomes one field with sub-fields, later resolved as a lookup or child
    // relationship.
    for (Entry<String, Set<SoqlField>> entry : complexFields.entrySet()) {
      SoqlField complexField = new SoqlField();
      complexField.setName(entry.getKey());
      complexField.setSubFields(new ArrayList<>(entry.getValue()));
      fields.add(complexField);
    }

    String parentTableNameToLower = query.getFrom().getTableName().toLowerCase();
    String parentTableNameAliasToLower = ofNullable(query.getFrom().getAlias()).map(String::toLowerCase).orElse(null);

    // Each subquery becomes a field named after its FROM relationship: (SELECT Id FROM Contacts)
    // yields "Contacts" with sub-field "Id".
    for (SoqlQuery innerQuery : query.getInnerQueries()) {
      SoqlField field = new SoqlField();
      String relationshipNameToLower = innerQuery.getFrom().getTableName().toLowerCase();
      // query is using alias
      String relationshipName = innerQuery.getFrom().getTableName();
      if (isFieldStartingWithTableName(parentTableNameToLower, parentTableNameAliasToLower,
                                       relationshipNameToLower)) {
        // Strips the parent table or alias prefix, as for plain fields: "a.Contacts" becomes
        // "Contacts".
        relationshipName = relationshipName.substring(relationshipName.indexOf('.') + 1);
      }

      // Handle dot notation case
      // Cases to handle :
      // - Not a dot notation case
      // - dot notation with no renaming
      // - dot notation with renaming (AS notation)
      int position = relationshipName.indexOf('.');
      // Any remaining prefix up to the first dot is dropped as well.
      if (position >= 0) {
        relationshipName = relationshipName.substring(position + 1);
      }
      field.setName(relationshipName);

      // The inner query is parsed against its own FROM, so its fields are stripped of that
      // relationship name or alias.
      List<SoqlField> subFields = parseQuery(innerQuery);
      field.setSubFields(subFields);
      fields.add(field);
    }

    return new ArrayList(fields);
  }

  /**
   * Determine whether the given field starts with alias or the name of table. It is necessary
   * to resolve cases where the alias of the table is itself/custom or/and table name.
   *
   * It also handles the case where alias is the same as sObjectName that is why we got the double check
   * in the IF.
   *
   * @param tableNameToLower sobject name in lower case
   * @param tableNameAliasToLower table alias name in lower case
   * @param fieldNameToLower field name in lower case
   * @return true if given field is related to SObject
   */
  private static boolean isFieldStartingWithTableName(String tableNameToLower, String tableNameAliasToLower,
                                                      String fieldNameToLower) {
    // The table name or alias must be followed by a dot, so "UserRole.Name" under FROM User keeps
    // its relationship.
    return (fieldNameToLower.startsWith(tableNameToLower + ".") ||
      (tableNameAliasToLower != null && fieldNameToLower.startsWith(tableNameAliasToLower + ".")));
  }
}
