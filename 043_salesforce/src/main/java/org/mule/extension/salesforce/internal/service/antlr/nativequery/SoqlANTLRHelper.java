/*
 * Turns an ANTLR SOQL parse tree into a SoqlQuery model. The public parseQuery walks the query's
 * top-level children. It collects selected field names from the select clause and recurses into
 * nested query nodes, which become subqueries of the enclosing SoqlQuery. The FROM clause becomes
 * a SoqlFrom holding the table name and optional alias. Every token passes through isARealField,
 * so punctuation and the from/as keywords are never taken as names.
 */
package org.mule.extension.salesforce.internal.service.antlr.nativequery;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;
import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.internal.model.service.antlr.nativequery.SoqlField;
import org.mule.extension.salesforce.internal.model.service.antlr.nativequery.SoqlFrom;
import org.mule.extension.salesforce.internal.model.service.antlr.nativequery.SoqlQuery;
import org.mule.extension.salesforce.internal.service.antlr.nativequery.generated.SoqlParser;

public class SoqlANTLRHelper {

  /**
   * Tokens skipped when collecting names; isARealField compares against them after trimming and
   * lowercasing, so entries must stay lowercase.
   */
  private static final List<String> ignorableCharactersOrFields = new ArrayList<>();

  static {
    ignorableCharactersOrFields.add("(");
    ignorableCharactersOrFields.add(")");
    ignorableCharactersOrFields.add(",");
    ignorableCharactersOrFields.add("from");
    ignorableCharactersOrFields.add("as");
  }

  public SoqlQuery parseQuery(final ParseTree queryTree) {
    final int childCount = queryTree.getChildCount();
    return parseQuery(childCount, queryTree);
  }

  /**
   * Visits children in order and stops at the first FROM clause, so later children such as a WHERE
   * clause are never read. A select clause counts only if it comes before FROM and has children.
   */
  private SoqlQuery parseQuery(final int nrOfChildren, final ParseTree node) {
    final SoqlQuery soqlQuery = new SoqlQuery();

    for (int i = 0; i < nrOfChildren; i++) {
      final ParseTree child = node.getChild(i);

      if (child instanceof SoqlParser.SelectClauseContext && child.getChildCount() > 0) {
        parseSelectClause(soqlQuery, child);
      }

      if (child instanceof SoqlParser.FromClauseContext) {
        soqlQuery.setFrom(parseFromClause(child));
        break;
      }
    }

    return soqlQuery;
  }

  private void parseSelectClause(final SoqlQuery soqlQuery, final ParseTree selectClauseNode) {
    for (int i = 0; i < selectClauseNode.getChildCount(); i++) {
      final ParseTree child = selectClauseNode.getChild(i);

      if (child instanceof SoqlParser.FieldContext && child.getChildCount() > 0) {
        parseField(soqlQuery, child);
      }
    }
  }

  private void parseField(final SoqlQuery soqlQuery, final ParseTree node) {
    for (int i = 0; i < node.getChildCount(); i++) {
      final ParseTree childOfNode = node.getChild(i);
      parseFieldChild(soqlQuery, childOfNode);
    }
  }

  /**
   * A terminal child that passes isARealField becomes a field. A nested query child, e.g. (SELECT
   * Id FROM Contacts), is parsed recursively through the public parseQuery and attached as a
   * subquery instead.
   */
  private void parseFieldChild(final SoqlQuery soqlQuery, final ParseTree fieldChild) {
    if (fieldChild instanceof TerminalNodeImpl && isARealField(fieldChild.getText())) {
      parseTerminalRealField(soqlQuery, fieldChild);
    }
    if (fieldChild instanceof SoqlParser.QueryContext) {
      parseQueryContext(soqlQuery, fieldChild);
    }
  }

  private void parseTerminalRealField(final SoqlQuery query, final ParseTree node) {
    final SoqlField field = new SoqlField(node.getText());
    query.addField(field);
  }

  private void parseQueryContext(final SoqlQuery query, final ParseTree node) {
    final SoqlQuery subQuery = parseQuery(node);
    query.addQuery(subQuery);
  }

  /**
   * Only TableNameContext children are read. Each real terminal token overwrites the table name,
   * so the last one wins, and an AsClauseContext supplies the alias; parts not found keep
   * SoqlFrom's defaults.
   */
  public SoqlFrom parseFromClause(final ParseTree fromContext) {
    final SoqlFrom fromClause = new SoqlFrom();
    for (int i = 0; i < fromContext.getChildCount(); i++) {
      final ParseTree child = fromContext.getChild(i);
      if (child instanceof SoqlParser.TableNameContext) {
        for (int j = 0; j < child.getChildCount(); j++) {
          final ParseTree childOfChild = child.getChild(j);

          if (childOfChild instanceof TerminalNodeImpl && isARealField(childOfChild.getText())) {
            fromClause.setTableName(childOfChild.getText());
          }

          if (childOfChild instanceof SoqlParser.AsClauseContext) {
            fromClause.setAlias(parseAsClause(childOfChild));
          }
        }
      }
    }

    return fromClause;
  }

  /**
   * Returns the last terminal child that is not a keyword or punctuation: for AS a it skips AS and
   * returns a. With no such child the result stays empty.
   */
  public String parseAsClause(final ParseTree asContext) {
    String result = "";

    if (asContext.getChildCount() > 0) {
      for (int i = 0; i < asContext.getChildCount(); i++) {
        final ParseTree child = asContext.getChild(i);

        if (child instanceof TerminalNodeImpl && isARealField(child.getText())) {
          // This is the alias
          result = child.getText();
        }
      }
    }

    return result;
  }

  /**
   * Trims and lowercases before testing, so " FROM " becomes from and is rejected, and blank text
   * is rejected too. A null value would throw on trim.
   */
  private boolean isARealField(final String value) {
    boolean result = true;

    final String valueToTest = value.trim().toLowerCase();
    if (StringUtils.isEmpty(valueToTest) || ignorableCharactersOrFields.contains(valueToTest)) {
      result = false;
    }

    return result;
  }


}
