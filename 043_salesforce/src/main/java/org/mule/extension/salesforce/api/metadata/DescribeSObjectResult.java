/*
 * Holds the describe of one sObject type as nested mutable beans: the type's own flags, names and
 * URLs, a list of Field entries and a list of ChildRelationship entries. Each Field carries its
 * own flags, sizes and formula texts, a FieldType, a list of referenced type names and a list of
 * PickListEntry values. FieldType is the one part with logic: it pairs each constant with a fixed
 * string and maps a string back through fromValue, throwing for any string it does not list. Every
 * other member stores what its setter is given, unchecked, and its getter returns that same
 * object.
 */
package org.mule.extension.salesforce.api.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * What describe tells of one sObject type: its properties, its fields and its child relationships.
 */
public class DescribeSObjectResult implements Serializable {

  /**
   * Each boolean flag is a primitive, so one that was never set reads false. A false here cannot
   * tell a type that lacks the capability from a describe that left the flag out.
   */
  private boolean activateable;
  private String associateEntityType;
  private String associateParentEntity;
  private boolean compactLayoutable;
  private boolean createable;
  private boolean custom;
  private boolean customSetting;
  private boolean dataTranslationEnabled;
  private boolean deepCloneable;
  /**
   * defaultImplementation, implementedBy and implementsInterfaces are single Strings with no
   * parsing, and whatever text a setter receives is returned unchanged.
   */
  private String defaultImplementation;
  private boolean deletable;
  private boolean deprecatedAndHidden;
  private boolean feedEnabled;
  private boolean hasSubtypes;
  private boolean idEnabled;
  private String implementedBy;
  private String implementsInterfaces;
  /**
   * The field is named isInterface and is read through isIsInterface below, which under JavaBeans
   * naming yields the property name isInterface to match it.
   */
  private boolean isInterface;
  private boolean isSubtype;
  private String keyPrefix;
  private String label;
  private String labelPlural;
  private boolean layoutable;
  private boolean listviewable;
  private boolean lookupLayoutable;
  private boolean mergeable;
  private boolean mruEnabled;
  /**
   * name is stored unchecked, and nothing here ties it to the entries in fields or
   * childRelationships.
   */
  private String name;
  private String networkScopeFieldName;
  private boolean queryable;
  private boolean replicateable;
  private boolean retrieveable;
  private boolean searchLayoutable;
  private boolean searchable;
  private boolean triggerable;
  private boolean undeletable;
  private boolean updateable;
  /**
   * The three URL strings are stored as given; nothing here builds, joins or validates them.
   */
  private String urlDetail;
  private String urlEdit;
  private String urlNew;
  /**
   * fields and childRelationships are the only collections at this level. Both stay null until
   * set, and the getters hand back the stored list itself, so a caller that adds to it changes
   * this object.
   */
  private List<Field> fields;
  private List<ChildRelationship> childRelationships;

  public boolean isActivateable() {
    return activateable;
  }

  public void setActivateable(boolean activateable) {
    this.activateable = activateable;
  }

  public String getAssociateEntityType() {
    return associateEntityType;
  }

  public void setAssociateEntityType(String associateEntityType) {
    this.associateEntityType = associateEntityType;
  }

  public String getAssociateParentEntity() {
    return associateParentEntity;
  }

  public void setAssociateParentEntity(String associateParentEntity) {
    this.associateParentEntity = associateParentEntity;
  }

  public boolean isCompactLayoutable() {
    return compactLayoutable;
  }

  public void setCompactLayoutable(boolean compactLayoutable) {
    this.compactLayoutable = compactLayoutable;
  }

  public boolean isCreateable() {
    return createable;
  }

  public void setCreateable(boolean createable) {
    this.createable = createable;
  }

  public boolean isCustom() {
    return custom;
  }

  public void setCustom(boolean custom) {
    this.custom = custom;
  }

  public boolean isCustomSetting() {
    return customSetting;
  }

  public void setCustomSetting(boolean customSetting) {
    this.customSetting = customSetting;
  }

  public boolean isDataTranslationEnabled() {
    return dataTranslationEnabled;
  }

  public void setDataTranslationEnabled(boolean dataTranslationEnabled) {
    this.dataTranslationEnabled = dataTranslationEnabled;
  }

  public boolean isDeepCloneable() {
    return deepCloneable;
  }

  public void setDeepCloneable(boolean deepCloneable) {
    this.deepCloneable = deepCloneable;
  }

  public String getDefaultImplementation() {
    return defaultImplementation;
  }

  public void setDefaultImplementation(String defaultImplementation) {
    this.defaultImplementation = defaultImplementation;
  }

  public boolean isDeletable() {
    return deletable;
  }

  public void setDeletable(boolean deletable) {
    this.deletable = deletable;
  }

  public boolean isDeprecatedAndHidden() {
    return deprecatedAndHidden;
  }

  public void setDeprecatedAndHidden(boolean deprecatedAndHidden) {
    this.deprecatedAndHidden = deprecatedAndHidden;
  }

  public boolean isFeedEnabled() {
    return feedEnabled;
  }

  public void setFeedEnabled(boolean feedEnabled) {
    this.feedEnabled = feedEnabled;
  }

  /**
   * isHasSubtypes is the JavaBeans-style getter for the property hasSubtypes. Renaming it to
   * hasSubtypes() would drop it from bean introspection, which only reads the get and is prefixes.
   */
  public boolean isHasSubtypes() {
    return hasSubtypes;
  }

  public void setHasSubtypes(boolean hasSubtypes) {
    this.hasSubtypes = hasSubtypes;
  }

  public boolean isIdEnabled() {
    return idEnabled;
  }

  public void setIdEnabled(boolean idEnabled) {
    this.idEnabled = idEnabled;
  }

  public String getImplementedBy() {
    return implementedBy;
  }

  public void setImplementedBy(String implementedBy) {
    this.implementedBy = implementedBy;
  }

  public String getImplementsInterfaces() {
    return implementsInterfaces;
  }

  public void setImplementsInterfaces(String implementsInterfaces) {
    this.implementsInterfaces = implementsInterfaces;
  }

  /**
   * Keep the doubled Is prefix: isIsInterface maps to the property isInterface, while a method
   * named isInterface() would map to a property named interface.
   */
  public boolean isIsInterface() {
    return isInterface;
  }

  public void setIsInterface(boolean isInterface) {
    this.isInterface = isInterface;
  }

  /**
   * For the same reason, isIsSubtype maps to the property isSubtype.
   */
  public boolean isIsSubtype() {
    return isSubtype;
  }

  public void setIsSubtype(boolean isSubtype) {
    this.isSubtype = isSubtype;
  }

  public String getKeyPrefix() {
    return keyPrefix;
  }

  public void setKeyPrefix(String keyPrefix) {
    this.keyPrefix = keyPrefix;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabelPlural() {
    return labelPlural;
  }

  public void setLabelPlural(String labelPlural) {
    this.labelPlural = labelPlural;
  }

  public boolean isLayoutable() {
    return layoutable;
  }

  public void setLayoutable(boolean layoutable) {
    this.layoutable = layoutable;
  }

  public boolean isListviewable() {
    return listviewable;
  }

  public void setListviewable(boolean listviewable) {
    this.listviewable = listviewable;
  }

  public boolean isLookupLayoutable() {
    return lookupLayoutable;
  }

  public void setLookupLayoutable(boolean lookupLayoutable) {
    this.lookupLayoutable = lookupLayoutable;
  }

  public boolean isMergeable() {
    return mergeable;
  }

  public void setMergeable(boolean mergeable) {
    this.mergeable = mergeable;
  }

  public boolean isMruEnabled() {
    return mruEnabled;
  }

  public void setMruEnabled(boolean mruEnabled) {
    this.mruEnabled = mruEnabled;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getNetworkScopeFieldName() {
    return networkScopeFieldName;
  }

  public void setNetworkScopeFieldName(String networkScopeFieldName) {
    this.networkScopeFieldName = networkScopeFieldName;
  }

  public boolean isQueryable() {
    return queryable;
  }

  public void setQueryable(boolean queryable) {
    this.queryable = queryable;
  }

  public boolean isReplicateable() {
    return replicateable;
  }

  public void setReplicateable(boolean replicateable) {
    this.replicateable = replicateable;
  }

  public boolean isRetrieveable() {
    return retrieveable;
  }

  public void setRetrieveable(boolean retrieveable) {
    this.retrieveable = retrieveable;
  }

  public boolean isSearchLayoutable() {
    return searchLayoutable;
  }

  public void setSearchLayoutable(boolean searchLayoutable) {
    this.searchLayoutable = searchLayoutable;
  }

  public boolean isSearchable() {
    return searchable;
  }

  public void setSearchable(boolean searchable) {
    this.searchable = searchable;
  }

  public boolean isTriggerable() {
    return triggerable;
  }

  public void setTriggerable(boolean triggerable) {
    this.triggerable = triggerable;
  }

  public boolean isUndeletable() {
    return undeletable;
  }

  public void setUndeletable(boolean undeletable) {
    this.undeletable = undeletable;
  }

  public boolean isUpdateable() {
    return updateable;
  }

  public void setUpdateable(boolean updateable) {
    this.updateable = updateable;
  }

  public String getUrlDetail() {
    return urlDetail;
  }

  public void setUrlDetail(String urlDetail) {
    this.urlDetail = urlDetail;
  }

  public String getUrlEdit() {
    return urlEdit;
  }

  public void setUrlEdit(String urlEdit) {
    this.urlEdit = urlEdit;
  }

  public String getUrlNew() {
    return urlNew;
  }

  public void setUrlNew(String urlNew) {
    this.urlNew = urlNew;
  }

  /**
   * Returns the stored list or null, never a copy, so edits through it reach this object.
   */
  public List<Field> getFields() {
    return fields;
  }

  /**
   * The setter stores the caller's list without a copy, so later edits by the caller show up here.
   * Java serialization of this object succeeds only if that list and its Field entries are
   * serializable.
   */
  public void setFields(List<Field> fields) {
    this.fields = fields;
  }

  /**
   * Returns the stored list or null. Its ChildRelationship entries are the same objects that were
   * set in, so edits to them show through every holder.
   */
  public List<ChildRelationship> getChildRelationships() {
    return childRelationships;
  }

  public void setChildRelationships(List<ChildRelationship> childRelationships) {
    this.childRelationships = childRelationships;
  }

  /**
   * One field of the sObject type.
   */
  public static class Field implements Serializable {

    /**
     * Field is a static nested class, so it is built and serialized without any enclosing
     * DescribeSObjectResult and carries no link back to the type it came from.
     */
    private boolean aggregatable;
    private boolean aiPredictionField;
    private boolean autoNumber;
    /**
     * byteLength, digits, length, precision, scale and relationshipOrder are primitive ints, so
     * each reads 0 when never set, and callers see 0 and an unset value alike.
     */
    private int byteLength;
    private boolean calculated;
    /**
     * calculatedFormula and defaultValueFormula hold formula text as plain Strings that nothing
     * here parses or evaluates. The calculated flag is stored separately, with no check that the
     * two agree.
     */
    private String calculatedFormula;
    private boolean cascadeDelete;
    private boolean caseSensitive;
    private String compoundFieldName;
    private String controllerName;
    private boolean createable;
    private boolean custom;
    private boolean dataTranslationEnabled;
    private String defaultValueFormula;
    private boolean defaultedOnCreate;
    private boolean dependentPicklist;
    private boolean deprecatedAndHidden;
    private int digits;
    private boolean displayLocationInDecimal;
    private boolean encrypted;
    private boolean externalId;
    private boolean filterable;
    private boolean formulaTreatNullNumberAsZero;
    private boolean groupable;
    private boolean highScaleNumber;
    private boolean htmlFormatted;
    private boolean idLookup;
    private String inlineHelpText;
    private String label;
    /**
     * length is kept separately from byteLength, each stored as given with no rule relating them
     * here.
     */
    private int length;
    private String mask;
    private String maskType;
    private String name;
    private boolean nameField;
    private boolean namePointing;
    private boolean nillable;
    private boolean permissionable;
    private boolean polymorphicForeignKey;
    /**
     * precision and scale are two independent ints with no bound checked between them. For
     * example, precision 18 with scale 2 is kept exactly as set.
     */
    private int precision;
    private boolean queryByDistance;
    private String referenceTargetField;
    private String relationshipName;
    /**
     * relationshipOrder reads 0 when unset, so an unset order and an explicit 0 look alike.
     */
    private int relationshipOrder;
    private boolean restrictedDelete;
    private boolean restrictedPicklist;
    private int scale;
    private boolean searchPrefilterable;
    /**
     * soapType stays a raw String, unlike type, so no unlisted value can make it fail. It is never
     * checked against FieldType.
     */
    private String soapType;
    private boolean sortable;
    private boolean unique;
    private boolean updateable;
    private boolean writeRequiresMasterRead;
    /**
     * type holds the parsed FieldType rather than the raw string. A caller holding the string can
     * map it with FieldType.fromValue, which throws for any string the enum does not list.
     */
    private FieldType type;
    /**
     * referenceTo holds type names as a list of Strings and is null until set. It is separate from
     * polymorphicForeignKey, and nothing here checks that the two agree.
     */
    private List<String> referenceTo;
    /**
     * picklistValues keeps PickListEntry objects in whatever order the setter gave them, and the
     * getter returns that same list.
     */
    private List<PickListEntry> picklistValues;

    public boolean isAggregatable() {
      return aggregatable;
    }

    public void setAggregatable(boolean aggregatable) {
      this.aggregatable = aggregatable;
    }

    public boolean isAiPredictionField() {
      return aiPredictionField;
    }

    public void setAiPredictionField(boolean aiPredictionField) {
      this.aiPredictionField = aiPredictionField;
    }

    public boolean isAutoNumber() {
      return autoNumber;
    }

    public void setAutoNumber(boolean autoNumber) {
      this.autoNumber = autoNumber;
    }

    public int getByteLength() {
      return byteLength;
    }

    public void setByteLength(int byteLength) {
      this.byteLength = byteLength;
    }

    public boolean isCalculated() {
      return calculated;
    }

    public void setCalculated(boolean calculated) {
      this.calculated = calculated;
    }

    public String getCalculatedFormula() {
      return calculatedFormula;
    }

    public void setCalculatedFormula(String calculatedFormula) {
      this.calculatedFormula = calculatedFormula;
    }

    public boolean isCascadeDelete() {
      return cascadeDelete;
    }

    public void setCascadeDelete(boolean cascadeDelete) {
      this.cascadeDelete = cascadeDelete;
    }

    public boolean isCaseSensitive() {
      return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
      this.caseSensitive = caseSensitive;
    }

    public String getCompoundFieldName() {
      return compoundFieldName;
    }

    public void setCompoundFieldName(String compoundFieldName) {
      this.compoundFieldName = compoundFieldName;
    }

    public String getControllerName() {
      return controllerName;
    }

    public void setControllerName(String controllerName) {
      this.controllerName = controllerName;
    }

    public boolean isCreateable() {
      return createable;
    }

    public void setCreateable(boolean createable) {
      this.createable = createable;
    }

    public boolean isCustom() {
      return custom;
    }

    public void setCustom(boolean custom) {
      this.custom = custom;
    }

    public boolean isDataTranslationEnabled() {
      return dataTranslationEnabled;
    }

    public void setDataTranslationEnabled(boolean dataTranslationEnabled) {
      this.dataTranslationEnabled = dataTranslationEnabled;
    }

    public String getDefaultValueFormula() {
      return defaultValueFormula;
    }

    public void setDefaultValueFormula(String defaultValueFormula) {
      this.defaultValueFormula = defaultValueFormula;
    }

    public boolean isDefaultedOnCreate() {
      return defaultedOnCreate;
    }

    public void setDefaultedOnCreate(boolean defaultedOnCreate) {
      this.defaultedOnCreate = defaultedOnCreate;
    }

    public boolean isDependentPicklist() {
      return dependentPicklist;
    }

    public void setDependentPicklist(boolean dependentPicklist) {
      this.dependentPicklist = dependentPicklist;
    }

    public boolean isDeprecatedAndHidden() {
      return deprecatedAndHidden;
    }

    public void setDeprecatedAndHidden(boolean deprecatedAndHidden) {
      this.deprecatedAndHidden = deprecatedAndHidden;
    }

    public int getDigits() {
      return digits;
    }

    public void setDigits(int digits) {
      this.digits = digits;
    }

    public boolean isDisplayLocationInDecimal() {
      return displayLocationInDecimal;
    }

    public void setDisplayLocationInDecimal(boolean displayLocationInDecimal) {
      this.displayLocationInDecimal = displayLocationInDecimal;
    }

    public boolean isEncrypted() {
      return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
      this.encrypted = encrypted;
    }

    public boolean isExternalId() {
      return externalId;
    }

    public void setExternalId(boolean externalId) {
      this.externalId = externalId;
    }

    public boolean isFilterable() {
      return filterable;
    }

    public void setFilterable(boolean filterable) {
      this.filterable = filterable;
    }

    public boolean isFormulaTreatNullNumberAsZero() {
      return formulaTreatNullNumberAsZero;
    }

    public void setFormulaTreatNullNumberAsZero(boolean formulaTreatNullNumberAsZero) {
      this.formulaTreatNullNumberAsZero = formulaTreatNullNumberAsZero;
    }

    public boolean isGroupable() {
      return groupable;
    }

    public void setGroupable(boolean groupable) {
      this.groupable = groupable;
    }

    public boolean isHighScaleNumber() {
      return highScaleNumber;
    }

    public void setHighScaleNumber(boolean highScaleNumber) {
      this.highScaleNumber = highScaleNumber;
    }

    public boolean isHtmlFormatted() {
      return htmlFormatted;
    }

    public void setHtmlFormatted(boolean htmlFormatted) {
      this.htmlFormatted = htmlFormatted;
    }

    public boolean isIdLookup() {
      return idLookup;
    }

    public void setIdLookup(boolean idLookup) {
      this.idLookup = idLookup;
    }

    public String getInlineHelpText() {
      return inlineHelpText;
    }

    public void setInlineHelpText(String inlineHelpText) {
      this.inlineHelpText = inlineHelpText;
    }

    public String getLabel() {
      return label;
    }

    public void setLabel(String label) {
      this.label = label;
    }

    public int getLength() {
      return length;
    }

    public void setLength(int length) {
      this.length = length;
    }

    public String getMask() {
      return mask;
    }

    public void setMask(String mask) {
      this.mask = mask;
    }

    public String getMaskType() {
      return maskType;
    }

    public void setMaskType(String maskType) {
      this.maskType = maskType;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public boolean isNameField() {
      return nameField;
    }

    public void setNameField(boolean nameField) {
      this.nameField = nameField;
    }

    public boolean isNamePointing() {
      return namePointing;
    }

    public void setNamePointing(boolean namePointing) {
      this.namePointing = namePointing;
    }

    public boolean isNillable() {
      return nillable;
    }

    public void setNillable(boolean nillable) {
      this.nillable = nillable;
    }

    public boolean isPermissionable() {
      return permissionable;
    }

    public void setPermissionable(boolean permissionable) {
      this.permissionable = permissionable;
    }

    public boolean isPolymorphicForeignKey() {
      return polymorphicForeignKey;
    }

    public void setPolymorphicForeignKey(boolean polymorphicForeignKey) {
      this.polymorphicForeignKey = polymorphicForeignKey;
    }

    public int getPrecision() {
      return precision;
    }

    public void setPrecision(int precision) {
      this.precision = precision;
    }

    public boolean isQueryByDistance() {
      return queryByDistance;
    }

    public void setQueryByDistance(boolean queryByDistance) {
      this.queryByDistance = queryByDistance;
    }

    public String getReferenceTargetField() {
      return referenceTargetField;
    }

    public void setReferenceTargetField(String referenceTargetField) {
      this.referenceTargetField = referenceTargetField;
    }

    public String getRelationshipName() {
      return relationshipName;
    }

    public void setRelationshipName(String relationshipName) {
      this.relationshipName = relationshipName;
    }

    public int getRelationshipOrder() {
      return relationshipOrder;
    }

    public void setRelationshipOrder(int relationshipOrder) {
      this.relationshipOrder = relationshipOrder;
    }

    public boolean isRestrictedDelete() {
      return restrictedDelete;
    }

    public void setRestrictedDelete(boolean restrictedDelete) {
      this.restrictedDelete = restrictedDelete;
    }

    public boolean isRestrictedPicklist() {
      return restrictedPicklist;
    }

    public void setRestrictedPicklist(boolean restrictedPicklist) {
      this.restrictedPicklist = restrictedPicklist;
    }

    public int getScale() {
      return scale;
    }

    public void setScale(int scale) {
      this.scale = scale;
    }

    public boolean isSearchPrefilterable() {
      return searchPrefilterable;
    }

    public void setSearchPrefilterable(boolean searchPrefilterable) {
      this.searchPrefilterable = searchPrefilterable;
    }

    public String getSoapType() {
      return soapType;
    }

    public void setSoapType(String soapType) {
      this.soapType = soapType;
    }

    public boolean isSortable() {
      return sortable;
    }

    public void setSortable(boolean sortable) {
      this.sortable = sortable;
    }

    public boolean isUnique() {
      return unique;
    }

    public void setUnique(boolean unique) {
      this.unique = unique;
    }

    public boolean isUpdateable() {
      return updateable;
    }

    public void setUpdateable(boolean updateable) {
      this.updateable = updateable;
    }

    public boolean isWriteRequiresMasterRead() {
      return writeRequiresMasterRead;
    }

    public void setWriteRequiresMasterRead(boolean writeRequiresMasterRead) {
      this.writeRequiresMasterRead = writeRequiresMasterRead;
    }

    /**
     * A Field whose type was never set returns null here, so a switch on getType() would throw
     * NullPointerException for it.
     */
    public FieldType getType() {
      return type;
    }

    /**
     * Accepts null, which leaves the field without a type, and nothing ties the value to soapType.
     */
    public void setType(FieldType type) {
      this.type = type;
    }

    /**
     * Returns the stored list or null; edits through it change this Field.
     */
    public List<String> getReferenceTo() {
      return referenceTo;
    }

    public void setReferenceTo(List<String> referenceTo) {
      this.referenceTo = referenceTo;
    }

    public List<PickListEntry> getPicklistValues() {
      return picklistValues;
    }

    public void setPicklistValues(List<PickListEntry> picklistValues) {
      this.picklistValues = picklistValues;
    }

    /**
     * The data types of fields, with the name the API gives each.
     */
    public enum FieldType {
      /**
       * Each constant carries the exact string that fromValue matches. STRING pairs with "string",
       * but INTEGER pairs with "int", not "integer", so name() and value() differ for it.
       */
      STRING("string"),
      PICKLIST("picklist"),
      MULTIPICKLIST("multipicklist"),
      COMBOBOX("combobox"),
      REFERENCE("reference"),
      BASE64("base64"),
      BOOLEAN("boolean"),
      CURRENCY("currency"),
      TEXTAREA("textarea"),
      INTEGER("int"),
      DOUBLE("double"),
      PERCENT("percent"),
      PHONE("phone"),
      ID("id"),
      DATE("date"),
      DATETIME("datetime"),
      TIME("time"),
      URL("url"),
      EMAIL("email"),
      ENCRIPTED_STRING("encryptedstring"),
      DATA_CATEGORY_GROUP_REF("datacategorygroupreference"),
      LOCATION("location"),
      ADDRESS("address"),
      /**
       * ANY_TYPE's string keeps its capital T. Because fromValue compares with equals, "anytype"
       * or "AnyType" would not match and would throw.
       */
      ANY_TYPE("anyType"),
      JSON("json"),
      COMPLEX_VALUE("complexvalue"),
      /**
       * Declaration order is also the search order of fromValue. Since every string differs from
       * the others, the first match is the only match, and a new constant keeps that true only if
       * its string is new too.
       */
      LONG("long");

      /**
       * value is fixed per constant when the enum is initialized and never changes. It is distinct
       * from the constant's Java name().
       */
      private final String value;

      /**
       * Enum constructors are implicitly private, so the strings listed above are the only ones a
       * FieldType can hold.
       */
      FieldType(String value) {
        this.value = value;
      }

      /**
       * Returns the paired string; for example, DATA_CATEGORY_GROUP_REF.value() is
       * "datacategorygroupreference". Use it, not name() or toString(), wherever that string form
       * is needed.
       */
      public String value() {
        return value;
      }

      /**
       * The type that the API names so.
       */
      public static FieldType fromValue(String value) {
        // Scans values() in declaration order. Each call gets a fresh copy of the array, so a
        // lookup costs one allocation and up to one comparison per constant.
        for (FieldType type : values()) {
          // The comparison is exact and case-sensitive, and type.value is never null, so a null
          // argument matches nothing and reaches the exception below instead of a
          // NullPointerException.
          if (type.value.equals(value)) {
            return type;
          }
        }
        // Unknown strings fail instead of mapping to a default. For example, fromValue("integer")
        // throws with the message "Unknown field type: integer", and fromValue(null) gives
        // "Unknown field type: null".
        throw new IllegalArgumentException("Unknown field type: " + value);
      }
    }

    /**
     * One value of a picklist field.
     */
    public static class PickListEntry implements Serializable {

      /**
       * PickListEntry is static nested inside Field and needs no Field instance. active and
       * defaultValue read false when never set.
       */
      private boolean active;
      private boolean defaultValue;
      private String label;
      /**
       * value and label are separate Strings that stay null until set. Nothing here checks that
       * values are unique across a picklistValues list.
       */
      private String value;

      public boolean isActive() {
        return active;
      }

      public void setActive(boolean active) {
        this.active = active;
      }

      public boolean isDefaultValue() {
        return defaultValue;
      }

      public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
      }

      public String getLabel() {
        return label;
      }

      public void setLabel(String label) {
        this.label = label;
      }

      public String getValue() {
        return value;
      }

      public void setValue(String value) {
        this.value = value;
      }
    }
  }

  /**
   * A relationship from another sObject type to this one.
   */
  public static class ChildRelationship implements Serializable {

    /**
     * ChildRelationship is static nested like Field, so entries stand alone. cascadeDelete and
     * restrictedDelete are independent flags, both false when unset, with no check between them.
     */
    private boolean cascadeDelete;
    /**
     * childSObject and field are stored unchecked as plain Strings, and nothing here resolves them
     * against another DescribeSObjectResult.
     */
    private String childSObject;
    private boolean deprecatedAndHidden;
    private String field;
    /**
     * junctionIdListNames is null until set, not an empty list, so callers iterating it have to
     * check for null first.
     */
    private List<String> junctionIdListNames;
    /**
     * Two ChildRelationship objects are equal only when they are the same object, since no equals
     * or hashCode is defined here and Object's versions apply.
     */
    private String relationshipName;
    private boolean restrictedDelete;

    public boolean isCascadeDelete() {
      return cascadeDelete;
    }

    public void setCascadeDelete(boolean cascadeDelete) {
      this.cascadeDelete = cascadeDelete;
    }

    public String getChildSObject() {
      return childSObject;
    }

    public void setChildSObject(String childSObject) {
      this.childSObject = childSObject;
    }

    public boolean isDeprecatedAndHidden() {
      return deprecatedAndHidden;
    }

    public void setDeprecatedAndHidden(boolean deprecatedAndHidden) {
      this.deprecatedAndHidden = deprecatedAndHidden;
    }

    public String getField() {
      return field;
    }

    public void setField(String field) {
      this.field = field;
    }

    public List<String> getJunctionIdListNames() {
      return junctionIdListNames;
    }

    /**
     * Stores the list without a copy, and this object serializes only if that list's runtime class
     * is serializable.
     */
    public void setJunctionIdListNames(List<String> junctionIdListNames) {
      this.junctionIdListNames = junctionIdListNames;
    }

    public String getRelationshipName() {
      return relationshipName;
    }

    public void setRelationshipName(String relationshipName) {
      this.relationshipName = relationshipName;
    }

    public boolean isRestrictedDelete() {
      return restrictedDelete;
    }

    /**
     * Setters here replace the value without validation and return void, so they cannot be
     * chained.
     */
    public void setRestrictedDelete(boolean restrictedDelete) {
      this.restrictedDelete = restrictedDelete;
    }
  }
}
