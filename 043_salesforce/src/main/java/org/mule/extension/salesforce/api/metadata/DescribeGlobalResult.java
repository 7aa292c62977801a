/*
 * Holds the result of a global describe: an encoding string, a maximum batch size and a list of
 * nested entries. Each entry is a flat record of one sObject type's capability flags, name, labels
 * and key prefix. Every member is a private field behind a getter and a setter with no logic.
 * Whatever fills the object calls the setters, and readers call the getters, in any order. Nothing
 * is derived, checked or copied.
 */
package org.mule.extension.salesforce.api.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * The sObject types of the organization, with the encoding and the largest batch the API takes.
 */
public class DescribeGlobalResult implements Serializable {

  /**
   * encoding stays null until setEncoding is called, and nothing checks that it names a real
   * character set.
   */
  private String encoding;
  /**
   * As a primitive int, maxBatchSize reads 0 when never set, so 0 cannot be told apart from a
   * missing value. A caller that splits records into batches of this size would need to guard
   * against 0.
   */
  private int maxBatchSize;
  /**
   * sobjects is null until set, not an empty list, so callers looping over getSobjects() have to
   * check for null first.
   */
  private List<DescribeGlobalSObjectResult> sobjects;

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public int getMaxBatchSize() {
    return maxBatchSize;
  }

  public void setMaxBatchSize(int maxBatchSize) {
    this.maxBatchSize = maxBatchSize;
  }

  /**
   * Returns the stored list itself, so adding or removing entries through it changes this object.
   */
  public List<DescribeGlobalSObjectResult> getSobjects() {
    return sobjects;
  }

  /**
   * Stores the caller's list without a copy. Java serialization of this result succeeds only if
   * that list's runtime class and its entries are serializable, since the field is typed only as
   * the List interface.
   */
  public void setSobjects(List<DescribeGlobalSObjectResult> sobjects) {
    this.sobjects = sobjects;
  }

  /**
   * What describe global tells of one sObject type.
   */
  public static class DescribeGlobalSObjectResult implements Serializable {

    /**
     * The enclosing class is static nested, so entries are created and serialized without a
     * DescribeGlobalResult and hold no reference back to one. Each boolean flag defaults to false,
     * so a flag that was never set reads as false.
     */
    private boolean activateable;
    private String associateEntityType;
    private String associateParentEntity;
    private boolean createable;
    private boolean custom;
    private boolean customSetting;
    private boolean dataTranslationEnabled;
    private boolean deepCloneable;
    private boolean deletable;
    private boolean deprecatedAndHidden;
    private boolean feedEnabled;
    private boolean hasSubtypes;
    private boolean idEnabled;
    /**
     * The field is named isInterface, and its getter is isIsInterface, which under JavaBeans
     * naming exposes a property called isInterface to match it.
     */
    private boolean isInterface;
    private boolean isSubtype;
    /**
     * keyPrefix, label, labelPlural and name are unchecked Strings that stay null until set.
     * Nothing here makes name unique across the sobjects list.
     */
    private String keyPrefix;
    private String label;
    private String labelPlural;
    private boolean layoutable;
    private boolean mergeable;
    private boolean mruEnabled;
    private String name;
    private boolean queryable;
    private boolean replicateable;
    private boolean retrieveable;
    private boolean searchable;
    private boolean triggerable;
    private boolean undeletable;
    private boolean updateable;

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
     * Under JavaBeans naming this getter exposes the property hasSubtypes. Renaming it to
     * hasSubtypes() would hide it from introspection, which only reads the get and is prefixes.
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

    /**
     * The doubled prefix matters: isIsInterface maps to the property isInterface, whereas a method
     * named isInterface() would map to a property named interface.
     */
    public boolean isIsInterface() {
      return isInterface;
    }

    public void setIsInterface(boolean isInterface) {
      this.isInterface = isInterface;
    }

    /**
     * Likewise, isIsSubtype maps to the property isSubtype.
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

    /**
     * Setters in this class replace the value unconditionally and return void, so they cannot be
     * chained.
     */
    public void setUpdateable(boolean updateable) {
      this.updateable = updateable;
    }
  }
}
