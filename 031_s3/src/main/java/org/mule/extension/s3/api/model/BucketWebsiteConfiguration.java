/*
 * Mutable, serializable holder for a bucket's website settings: the index document suffix, the
 * error document, a redirect applied to all requests and a list of routing rules. Every field
 * starts null from the no-argument constructor and is filled through its setter.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * Website configuration of a bucket.
 */
public class BucketWebsiteConfiguration implements Serializable {

  private static final long serialVersionUID = 1L;

  private String indexDocumentSuffix;
  private String errorDocument;
  private RedirectRule redirectAllRequestsTo;
  /**
   * The list reference is stored and returned as is, without copying, so changes a caller makes
   * through either accessor show up in this object.
   */
  private List<RoutingRule> routingRules;

  public BucketWebsiteConfiguration() {}

  public String getIndexDocumentSuffix() {
    return indexDocumentSuffix;
  }

  public void setIndexDocumentSuffix(String indexDocumentSuffix) {
    this.indexDocumentSuffix = indexDocumentSuffix;
  }

  public String getErrorDocument() {
    return errorDocument;
  }

  public void setErrorDocument(String errorDocument) {
    this.errorDocument = errorDocument;
  }

  public RedirectRule getRedirectAllRequestsTo() {
    return redirectAllRequestsTo;
  }

  public void setRedirectAllRequestsTo(RedirectRule redirectAllRequestsTo) {
    this.redirectAllRequestsTo = redirectAllRequestsTo;
  }

  public List<RoutingRule> getRoutingRules() {
    return routingRules;
  }

  public void setRoutingRules(List<RoutingRule> routingRules) {
    this.routingRules = routingRules;
  }
}
