package org.mule.extension.ldap.internal.model;

/**
 * A server side sort key: the attribute, the order and an optional matching rule.
 */
public class LDAPSortKey {

  private final String attributeName;
  private final boolean ascending;
  private final String matchingRuleId;

  public LDAPSortKey(String attributeName, boolean ascending, String matchingRuleId) {
    this.attributeName = attributeName;
    this.ascending = ascending;
    this.matchingRuleId = matchingRuleId;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public boolean isAscending() {
    return ascending;
  }

  public String getMatchingRuleId() {
    return matchingRuleId;
  }
}
