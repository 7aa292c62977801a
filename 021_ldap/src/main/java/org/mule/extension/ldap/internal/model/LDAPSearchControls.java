/*
 * Mutable holder for the settings of one search, filled through setters; a new instance searches
 * one level, with every number at zero and no attribute list.
 */
package org.mule.extension.ldap.internal.model;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.ldap.api.model.SearchScope;

/**
 * Settings of a search: scope, limits, paging, attributes to return and sort keys.
 */
public class LDAPSearchControls {

  private SearchScope scope = SearchScope.ONE_LEVEL;
  private int timeout;
  private long maxResults;
  private int pageSize;
  private boolean returnObject;
  /**
   * Null until set; the getter hands back this same array, so changes to it change these controls.
   */
  private String[] attributesToReturn;
  /**
   * Has no setter: sort keys are added to the list the getter returns, which starts empty.
   */
  private final List<LDAPSortKey> sortKeys = new ArrayList<>();

  public SearchScope getScope() {
    return scope;
  }

  public void setScope(SearchScope scope) {
    this.scope = scope;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public long getMaxResults() {
    return maxResults;
  }

  public void setMaxResults(long maxResults) {
    this.maxResults = maxResults;
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public boolean isReturnObject() {
    return returnObject;
  }

  public void setReturnObject(boolean returnObject) {
    this.returnObject = returnObject;
  }

  public String[] getAttributesToReturn() {
    return attributesToReturn;
  }

  public void setAttributesToReturn(String[] attributesToReturn) {
    this.attributesToReturn = attributesToReturn;
  }

  public List<LDAPSortKey> getSortKeys() {
    return sortKeys;
  }
}
