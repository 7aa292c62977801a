package org.mule.extension.salesforce.internal.metadata.query;

import org.mule.runtime.extension.api.dsql.QueryTranslator;

/**
 * Translates DataSense queries into SOQL for the query operations.
 */
public class SalesforceQueryTranslator implements QueryTranslator {
}
