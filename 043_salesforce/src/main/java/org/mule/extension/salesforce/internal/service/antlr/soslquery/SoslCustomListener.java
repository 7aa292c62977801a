/*
 * Listener that hands each exited SOSL query node to SoslANTLRHelper and keeps the resulting
 * SoslQuery.
 */
package org.mule.extension.salesforce.internal.service.antlr.soslquery;

import org.mule.extension.salesforce.internal.model.service.antlr.soslquery.SoslQuery;
import org.mule.extension.salesforce.internal.service.antlr.soslquery.generated.SoslBaseListener;
import org.mule.extension.salesforce.internal.service.antlr.soslquery.generated.SoslParser;

public class SoslCustomListener extends SoslBaseListener {

  private SoslANTLRHelper soqlHelper;
  private SoslQuery query;

  /**
   * ANTLR calls exit after a node's children, so an inner query exits before its parent; each call
   * overwrites query, and getQuery returns null before any call.
   */
  @Override
  public void exitQuery(SoslParser.QueryContext ctx) {
    soqlHelper = new SoslANTLRHelper();
    query = soqlHelper.parseQuery(ctx);
  }

  public SoslQuery getQuery() {
    return query;
  }
}
