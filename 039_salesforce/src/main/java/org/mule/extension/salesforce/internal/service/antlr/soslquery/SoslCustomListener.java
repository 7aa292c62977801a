/*
 * Builds the SoslQuery with SoslANTLRHelper once the query rule is exited, using the finished
 * node, and keeps it for getQuery, which returns null until that callback has run.
 */
package org.mule.extension.salesforce.internal.service.antlr.soslquery;

import org.mule.extension.salesforce.internal.service.antlr.soslquery.generated.SoslBaseListener;
import org.mule.extension.salesforce.internal.service.antlr.soslquery.generated.SoslParser;
import org.mule.extension.salesforce.internal.model.service.antlr.soslquery.SoslQuery;

public class SoslCustomListener extends SoslBaseListener {

    private SoslANTLRHelper soqlHelper;
    private SoslQuery query;

    @Override
    public void exitQuery(SoslParser.QueryContext ctx) {
        soqlHelper = new SoslANTLRHelper();
        query = soqlHelper.parseQuery(ctx);
    }

    public SoslQuery getQuery() {
        return query;
    }
}
