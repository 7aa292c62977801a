package org.mule.extension.salesforce.internal.service.antlr.nativequery;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.mule.extension.salesforce.internal.model.service.antlr.nativequery.SoqlQuery;
import org.mule.extension.salesforce.internal.service.antlr.nativequery.generated.SoqlLexer;
import org.mule.extension.salesforce.internal.service.antlr.nativequery.generated.SoqlParser;

/**
 * Reads the fields and the sObject of a SOQL query.
 */
public class SoqlQueryParser {

  /**
   * @param query the SOQL query
   * @param quiet whether syntax errors go unreported on the console; the parser recovers from them either way
   * @return the outermost query read
   */
  public SoqlQuery parse(String query, boolean quiet) {
    SoqlLexer lexer = new SoqlLexer(CharStreams.fromString(query));
    SoqlParser parser = new SoqlParser(new CommonTokenStream(lexer));
    if (quiet) {
      lexer.removeErrorListeners();
      parser.removeErrorListeners();
    }
    SoqlCustomListener listener = new SoqlCustomListener();
    parser.addParseListener(listener);
    parser.statement();
    return listener.getQuery();
  }
}
