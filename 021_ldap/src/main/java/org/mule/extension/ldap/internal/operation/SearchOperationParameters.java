/*
 * Carries the inputs of one LDAP search as an immutable value. A caller creates a
 * SearchOperationsParametersBuilder with the four required inputs, chains setters for the optional
 * ones, and calls build, which copies every builder field into a new instance through the private
 * constructor. Each build call takes a snapshot, so setters called afterwards change only later
 * builds. The attributes list is stored by reference on both sides, so changes the caller makes to
 * that list later are seen by the built object.
 */
package org.mule.extension.ldap.internal.operation;

import java.util.List;

import org.mule.extension.ldap.api.model.SearchScope;

/**
 * The inputs of a search: base DN, filter, attributes and scope, plus limits, paging and presentation, set through
 * {@link SearchOperationsParametersBuilder}.
 */
public class SearchOperationParameters {

  private final String baseDn;
  private final String filter;
  private final List<String> attributes;
  private final SearchScope scope;
  private final int timeout;
  private final long maxResults;
  private final boolean returnObject;
  private final boolean returnAttributes;
  private final int pageSize;
  private final String structuralObjectClass;
  private final boolean showAttributesAsObjects;

  /**
   * Reachable only through build, which is what lets every field be final and set exactly once.
   */
  private SearchOperationParameters(SearchOperationsParametersBuilder builder) {
    this.baseDn = builder.baseDn;
    this.filter = builder.filter;
    this.attributes = builder.attributes;
    this.scope = builder.scope;
    this.timeout = builder.timeout;
    this.maxResults = builder.maxResults;
    this.returnObject = builder.returnObject;
    this.returnAttributes = builder.returnAttributes;
    this.pageSize = builder.pageSize;
    this.structuralObjectClass = builder.structuralObjectClass;
    this.showAttributesAsObjects = builder.showAttributesAsObjects;
  }

  public String getBaseDn() {
    return baseDn;
  }

  public String getFilter() {
    return filter;
  }

  public List<String> getAttributes() {
    return attributes;
  }

  public SearchScope getScope() {
    return scope;
  }

  public int getTimeout() {
    return timeout;
  }

  public long getMaxResults() {
    return maxResults;
  }

  public boolean isReturnObject() {
    return returnObject;
  }

  public int getPageSize() {
    return pageSize;
  }

  public boolean isShowAttributesAsObjects() {
    return showAttributesAsObjects;
  }

  /**
   * The four constructor arguments are final and required. Every optional field left unset keeps
   * its Java default: 0 for timeout, maxResults and pageSize, false for the three flags, and null
   * for structuralObjectClass.
   */
  public static class SearchOperationsParametersBuilder {

    private final String baseDn;
    private final String filter;
    private final List<String> attributes;
    private final SearchScope scope;
    private int timeout;
    private long maxResults;
    private boolean returnObject;
    private boolean returnAttributes;
    private int pageSize;
    private String structuralObjectClass;
    private boolean showAttributesAsObjects;

    public SearchOperationsParametersBuilder(String baseDn, String filter, List<String> attributes, SearchScope scope) {
      this.baseDn = baseDn;
      this.filter = filter;
      this.attributes = attributes;
      this.scope = scope;
    }

    /**
     * Each setter returns this so calls chain, e.g. new SearchOperationsParametersBuilder(base,
     * filter, attrs, scope).setPageSize(100).setTimeout(5000).build(). Calling a setter twice
     * keeps the last value.
     */
    public SearchOperationsParametersBuilder setTimeout(int timeout) {
      this.timeout = timeout;
      return this;
    }

    public SearchOperationsParametersBuilder setMaxResults(long maxResults) {
      this.maxResults = maxResults;
      return this;
    }

    public SearchOperationsParametersBuilder setReturnObject(boolean returnObject) {
      this.returnObject = returnObject;
      return this;
    }

    public SearchOperationsParametersBuilder setReturnAttributes(boolean returnAttributes) {
      this.returnAttributes = returnAttributes;
      return this;
    }

    public SearchOperationsParametersBuilder setPageSize(int pageSize) {
      this.pageSize = pageSize;
      return this;
    }

    public SearchOperationsParametersBuilder setStructuralObjectClass(String structuralObjectClass) {
      this.structuralObjectClass = structuralObjectClass;
      return this;
    }

    public SearchOperationsParametersBuilder setShowAttributesAsObjects(boolean showAttributesAsObjects) {
      this.showAttributesAsObjects = showAttributesAsObjects;
      return this;
    }

    /**
     * Nothing is validated here: a null base DN, filter, attributes or scope passes through
     * unchanged.
     */
    public SearchOperationParameters build() {
      return new SearchOperationParameters(this);
    }
  }
}
