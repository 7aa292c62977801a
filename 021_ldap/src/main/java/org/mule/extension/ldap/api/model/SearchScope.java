package org.mule.extension.ldap.api.model;

/**
 * This enum represents search scope
 *
 * @see SearchScope#OBJECT
 * @see SearchScope#ONE_LEVEL
 * @see SearchScope#SUB_TREE
 */
public enum SearchScope {

  /**
   * A base object search scope. In this scope, only the specified entry is returned in the search results.
   */
  OBJECT(0),

  /**
   * An one-level search scope. In this scope, all entries that are immediately subordinate to the specified base entry are
   * returned, but neither the base entry itself nor any entries under the immediately subordinate entries
   * (grandchildren, great-grandchildren, etc) are returned.
   */
  ONE_LEVEL(1),

  /**
   * A subtree search scope. In this scope, the base entry itself and any entries under it are returned.
   */
  SUB_TREE(2);

  /**
   * A constant declared without an argument would leave this at 0, the same value as OBJECT.
   */
  private int value;

  private SearchScope() {}

  private SearchScope(int value) {
    this.value = value;
  }

  /**
   * Returns 0 for OBJECT, 1 for ONE_LEVEL and 2 for SUB_TREE.
   */
  public int getValue() {
    return value;
  }

}
