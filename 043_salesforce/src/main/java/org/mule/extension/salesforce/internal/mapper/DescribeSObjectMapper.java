/*
 * Converts a Partner API describeSObject answer into the extension's DescribeSObjectResult in one
 * pass. The public map copies the type-level flags, names and URLs. It then builds the field list
 * and the child-relationship list by calling the two private overloads once per element, keeping
 * input order. Field mapping turns the library's enum values into text or into the extension's
 * FieldType, wraps the reference-to array in a list and rebuilds each picklist entry. Each call
 * builds new objects and keeps no state between calls.
 */
package org.mule.extension.salesforce.internal.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.ChildRelationship;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field.FieldType;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field.PickListEntry;

/**
 * Maps the describe of an sObject type of the Partner API to the {@link DescribeSObjectResult} exposed by the Extension.
 */
public class DescribeSObjectMapper {

  /**
   * The argument and its field and child-relationship arrays must be non-null, because the getters
   * are called directly and both arrays are iterated without checks.
   */
  public DescribeSObjectResult map(com.sforce.soap.partner.DescribeSObjectResult fromSalesforce) {
    DescribeSObjectResult result = new DescribeSObjectResult();
    // Type-level attributes are copied one to one from here down to the URLs; none is converted or
    // defaulted.
    result.setActivateable(fromSalesforce.isActivateable());
    result.setAssociateEntityType(fromSalesforce.getAssociateEntityType());
    result.setAssociateParentEntity(fromSalesforce.getAssociateParentEntity());
    result.setCompactLayoutable(fromSalesforce.isCompactLayoutable());
    result.setCreateable(fromSalesforce.isCreateable());
    result.setCustom(fromSalesforce.isCustom());
    result.setCustomSetting(fromSalesforce.isCustomSetting());
    result.setDataTranslationEnabled(fromSalesforce.isDataTranslationEnabled());
    result.setDeepCloneable(fromSalesforce.isDeepCloneable());
    result.setDefaultImplementation(fromSalesforce.getDefaultImplementation());
    result.setDeletable(fromSalesforce.isDeletable());
    result.setDeprecatedAndHidden(fromSalesforce.isDeprecatedAndHidden());
    result.setFeedEnabled(fromSalesforce.isFeedEnabled());
    result.setHasSubtypes(fromSalesforce.isHasSubtypes());
    result.setIdEnabled(fromSalesforce.isIdEnabled());
    result.setImplementedBy(fromSalesforce.getImplementedBy());
    result.setImplementsInterfaces(fromSalesforce.getImplementsInterfaces());
    result.setIsInterface(fromSalesforce.isIsInterface());
    result.setIsSubtype(fromSalesforce.isIsSubtype());
    result.setKeyPrefix(fromSalesforce.getKeyPrefix());
    result.setLabel(fromSalesforce.getLabel());
    result.setLabelPlural(fromSalesforce.getLabelPlural());
    result.setLayoutable(fromSalesforce.isLayoutable());
    result.setListviewable(fromSalesforce.isListviewable());
    result.setLookupLayoutable(fromSalesforce.isLookupLayoutable());
    result.setMergeable(fromSalesforce.isMergeable());
    result.setMruEnabled(fromSalesforce.isMruEnabled());
    result.setName(fromSalesforce.getName());
    result.setNetworkScopeFieldName(fromSalesforce.getNetworkScopeFieldName());
    result.setQueryable(fromSalesforce.isQueryable());
    result.setReplicateable(fromSalesforce.isReplicateable());
    result.setRetrieveable(fromSalesforce.isRetrieveable());
    result.setSearchLayoutable(fromSalesforce.isSearchLayoutable());
    result.setSearchable(fromSalesforce.isSearchable());
    result.setTriggerable(fromSalesforce.isTriggerable());
    result.setUndeletable(fromSalesforce.isUndeletable());
    result.setUpdateable(fromSalesforce.isUpdateable());
    result.setUrlDetail(fromSalesforce.getUrlDetail());
    result.setUrlEdit(fromSalesforce.getUrlEdit());
    result.setUrlNew(fromSalesforce.getUrlNew());
    // The fields list is always set, so an empty field array gives an empty list rather than null.
    List<Field> fields = new ArrayList<>();
    for (com.sforce.soap.partner.Field field : fromSalesforce.getFields()) {
      // Resolves to the private map(Field) overload through the element's static type, not to this
      // public method.
      fields.add(map(field));
    }
    result.setFields(fields);
    // Built the same way as the fields; an empty array gives an empty list.
    List<ChildRelationship> childRelationships = new ArrayList<>();
    for (com.sforce.soap.partner.ChildRelationship childRelationship : fromSalesforce.getChildRelationships()) {
      // Resolves to the private map(ChildRelationship) overload.
      childRelationships.add(map(childRelationship));
    }
    result.setChildRelationships(childRelationships);
    return result;
  }

  /**
   * Copies one field description. Every scalar attribute is copied as it is; only soapType, type,
   * referenceTo and picklistValues are converted.
   */
  private Field map(com.sforce.soap.partner.Field fromSalesforce) {
    Field field = new Field();
    field.setAggregatable(fromSalesforce.isAggregatable());
    field.setAiPredictionField(fromSalesforce.isAiPredictionField());
    field.setAutoNumber(fromSalesforce.isAutoNumber());
    field.setByteLength(fromSalesforce.getByteLength());
    field.setCalculated(fromSalesforce.isCalculated());
    field.setCalculatedFormula(fromSalesforce.getCalculatedFormula());
    field.setCascadeDelete(fromSalesforce.isCascadeDelete());
    field.setCaseSensitive(fromSalesforce.isCaseSensitive());
    field.setCompoundFieldName(fromSalesforce.getCompoundFieldName());
    field.setControllerName(fromSalesforce.getControllerName());
    field.setCreateable(fromSalesforce.isCreateable());
    field.setCustom(fromSalesforce.isCustom());
    field.setDataTranslationEnabled(fromSalesforce.isDataTranslationEnabled());
    field.setDefaultValueFormula(fromSalesforce.getDefaultValueFormula());
    field.setDefaultedOnCreate(fromSalesforce.isDefaultedOnCreate());
    field.setDependentPicklist(fromSalesforce.isDependentPicklist());
    field.setDeprecatedAndHidden(fromSalesforce.isDeprecatedAndHidden());
    field.setDigits(fromSalesforce.getDigits());
    field.setDisplayLocationInDecimal(fromSalesforce.isDisplayLocationInDecimal());
    field.setEncrypted(fromSalesforce.isEncrypted());
    field.setExternalId(fromSalesforce.isExternalId());
    field.setFilterable(fromSalesforce.isFilterable());
    field.setFormulaTreatNullNumberAsZero(fromSalesforce.isFormulaTreatNullNumberAsZero());
    field.setGroupable(fromSalesforce.isGroupable());
    field.setHighScaleNumber(fromSalesforce.isHighScaleNumber());
    field.setHtmlFormatted(fromSalesforce.isHtmlFormatted());
    field.setIdLookup(fromSalesforce.isIdLookup());
    field.setInlineHelpText(fromSalesforce.getInlineHelpText());
    field.setLabel(fromSalesforce.getLabel());
    field.setLength(fromSalesforce.getLength());
    field.setMask(fromSalesforce.getMask());
    field.setMaskType(fromSalesforce.getMaskType());
    field.setName(fromSalesforce.getName());
    field.setNameField(fromSalesforce.isNameField());
    field.setNamePointing(fromSalesforce.isNamePointing());
    field.setNillable(fromSalesforce.isNillable());
    field.setPermissionable(fromSalesforce.isPermissionable());
    field.setPolymorphicForeignKey(fromSalesforce.isPolymorphicForeignKey());
    field.setPrecision(fromSalesforce.getPrecision());
    field.setQueryByDistance(fromSalesforce.isQueryByDistance());
    field.setReferenceTargetField(fromSalesforce.getReferenceTargetField());
    field.setRelationshipName(fromSalesforce.getRelationshipName());
    field.setRelationshipOrder(fromSalesforce.getRelationshipOrder());
    field.setRestrictedDelete(fromSalesforce.isRestrictedDelete());
    field.setRestrictedPicklist(fromSalesforce.isRestrictedPicklist());
    field.setScale(fromSalesforce.getScale());
    field.setSearchPrefilterable(fromSalesforce.isSearchPrefilterable());
    // soapType becomes the enum's toString() text; a missing one stays null.
    field.setSoapType(fromSalesforce.getSoapType() == null ? null : fromSalesforce.getSoapType().toString());
    field.setSortable(fromSalesforce.isSortable());
    field.setUnique(fromSalesforce.isUnique());
    field.setUpdateable(fromSalesforce.isUpdateable());
    field.setWriteRequiresMasterRead(fromSalesforce.isWriteRequiresMasterRead());
    // The type is converted by matching text: the library enum's toString() is handed to
    // FieldType.fromValue, and a null type stays null rather than reaching fromValue.
    field.setType(fromSalesforce.getType() == null ? null : FieldType.fromValue(fromSalesforce.getType().toString()));
    // referenceTo must be a non-null array, because Arrays.asList throws NullPointerException on
    // null. The resulting list is fixed-size and backed by the library's array, so a change to one
    // shows in the other.
    field.setReferenceTo(Arrays.asList(fromSalesforce.getReferenceTo()));
    List<PickListEntry> picklistValues = new ArrayList<>();
    // Each picklist entry is rebuilt with its active, default, label and value attributes, in
    // input order. A null picklist array would throw NullPointerException in this loop.
    for (com.sforce.soap.partner.PicklistEntry entry : fromSalesforce.getPicklistValues()) {
      PickListEntry picklistEntry = new PickListEntry();
      picklistEntry.setActive(entry.isActive());
      picklistEntry.setDefaultValue(entry.isDefaultValue());
      picklistEntry.setLabel(entry.getLabel());
      picklistEntry.setValue(entry.getValue());
      picklistValues.add(picklistEntry);
    }
    // Always set, so a field without picklist entries gets an empty list, not null.
    field.setPicklistValues(picklistValues);
    return field;
  }

  /**
   * Copies one child relationship; junctionIdListNames is the only attribute that is converted,
   * from an array to a list.
   */
  private ChildRelationship map(com.sforce.soap.partner.ChildRelationship fromSalesforce) {
    ChildRelationship childRelationship = new ChildRelationship();
    childRelationship.setCascadeDelete(fromSalesforce.isCascadeDelete());
    childRelationship.setChildSObject(fromSalesforce.getChildSObject());
    childRelationship.setDeprecatedAndHidden(fromSalesforce.isDeprecatedAndHidden());
    childRelationship.setField(fromSalesforce.getField());
    // Unlike referenceTo, a null array is kept as null instead of being wrapped. An array of two
    // names yields a two-element fixed-size list backed by that array.
    childRelationship.setJunctionIdListNames(fromSalesforce.getJunctionIdListNames() == null ? null : Arrays.asList(fromSalesforce.getJunctionIdListNames()));
    childRelationship.setRelationshipName(fromSalesforce.getRelationshipName());
    childRelationship.setRestrictedDelete(fromSalesforce.isRestrictedDelete());
    return childRelationship;
  }
}
