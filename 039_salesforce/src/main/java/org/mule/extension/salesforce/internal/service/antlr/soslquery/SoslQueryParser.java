/*
 * Lexes and parses a SOSL string, registering SoslCustomListener as a parse listener so its
 * exitQuery fires as the query rule completes, then returns the SoslQuery the listener captured.
 */
package org.mule.extension.salesforce.internal.service.antlr.soslquery;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Lexer;
import org.mule.extension.salesforce.internal.service.antlr.soslquery.generated.SoslLexer;
import org.mule.extension.salesforce.internal.service.antlr.soslquery.generated.SoslParser;
import org.mule.extension.salesforce.internal.model.service.antlr.soslquery.SoslQuery;

public class SoslQueryParser {

    public SoslQuery parse(String query) {
        Lexer lexer = new SoslLexer(new ANTLRInputStream(query));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        SoslParser parser = new SoslParser(tokens);
        SoslCustomListener listener = new SoslCustomListener();
        parser.addParseListener(listener);
        // The returned tree is dropped because the listener has already extracted the result.
        parser.query();
        return listener.getQuery();
    }
}
