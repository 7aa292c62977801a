/*
 * Listener that rebuilds the SOQL model with SoqlANTLRHelper whenever a query node is exited.
 */
package org.mule.extension.salesforce.internal.service.antlr.nativequery;

import org.mule.extension.salesforce.internal.model.service.antlr.nativequery.SoqlQuery;
import org.mule.extension.salesforce.internal.service.antlr.nativequery.generated.SoqlBaseListener;
import org.mule.extension.salesforce.internal.service.antlr.nativequery.generated.SoqlParser;

public class SoqlCustomListener extends SoqlBaseListener {

  private SoqlANTLRHelper soqlHelper;
  private SoqlQuery query;

  /**
   * ANTLR calls exit after a node's children, so nested queries exit first and the outermost exits
   * last; each call overwrites query, and getQuery returns null before any call.
   */
  @Override
  public void exitQuery(SoqlParser.QueryContext ctx) {
    soqlHelper = new SoqlANTLRHelper();
    query = soqlHelper.parseQuery(ctx);
  }

  public SoqlQuery getQuery() {
    return query;
  }
}
