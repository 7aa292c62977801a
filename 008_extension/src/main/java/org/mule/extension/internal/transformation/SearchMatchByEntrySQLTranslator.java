/*
 * Translates an OData $search expression into a SQL condition that matches terms with LIKE against
 * a list of columns. The Olingo SearchParser builds an expression tree, which
 * traverseSearchExpression walks recursively: a plain term matches if any column contains it, a
 * NOT term only if no column does, and binary nodes join their two sides with the operator's name.
 * Each term is registered once with the shared SQLPreparedStatementBuilder and the returned key is
 * reused for all columns. Depending on SearchFieldsAsType, columns may be cast before comparison.
 */
package org.mule.extension.internal.transformation;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.server.api.uri.queryoption.SearchOption;
import org.apache.olingo.server.api.uri.queryoption.search.SearchBinary;
import org.apache.olingo.server.api.uri.queryoption.search.SearchExpression;
import org.apache.olingo.server.api.uri.queryoption.search.SearchUnaryOperatorKind;
import org.apache.olingo.server.core.uri.parser.search.SearchParser;
import org.mule.extension.api.transformation.SearchFieldsAsType;
import org.mule.extension.internal.exception.SQLTransformationException;

public class SearchMatchByEntrySQLTranslator {

  private final SearchParser searchParser = new SearchParser();
  private final DelimitIdentifiers delimitIdentifiers;
  private final SearchFieldsAsType searchFieldsAsType;

  public SearchMatchByEntrySQLTranslator(DelimitIdentifiers delimitIdentifiers,
                                         SearchFieldsAsType searchFieldsAsType) {
    this.delimitIdentifiers = delimitIdentifiers;
    this.searchFieldsAsType = searchFieldsAsType;
  }

  /**
   * Generate SQL Where clause from the parsed Odata
   *
   * @param rawSearch the OData $search expression
   * @param entityFields the fields to match the search terms against
   * @return the SQL condition
   */
  public String transformToSqlWhereClause(String rawSearch, List<String> entityFields,
                                          boolean strictFullTermMatch, SQLPreparedStatementBuilder preparedStatement) {
    try {
      SearchOption searchOption = searchParser.parse(rawSearch);
      // Parse and build failures alike surface as one SQLTransformationException naming $search.
      return buildWhereClause(entityFields, searchOption, strictFullTermMatch, preparedStatement);
    } catch (Exception e) {
      throw new SQLTransformationException("An error occurred while generating SQL transformation for $search", e);
    }
  }

  private String buildWhereClause(List<String> entityFields, SearchOption searchOption,
                                  boolean strictFullTermMatch, SQLPreparedStatementBuilder preparedStatement) {
    return traverseSearchExpression(entityFields, searchOption.getSearchExpression(), strictFullTermMatch, "", preparedStatement);
  }

  private String traverseSearchExpression(List<String> entityFields, SearchExpression searchExpression,
                                          boolean strictFullTermMatch, String sqlSearch, SQLPreparedStatementBuilder preparedStatement) {

    // With no expression or no fields the accumulator, empty from buildWhereClause, comes back
    // unchanged.
    if (searchExpression == null || entityFields == null || entityFields.isEmpty()) {
      return sqlSearch;
    }
    if (searchExpression.isSearchTerm()) {
      String prepStatementKey = getPrepStatementKey(searchExpression.asSearchTerm().getSearchTerm(),
                                                    strictFullTermMatch,
                                                    preparedStatement);
      // For term milk and fields Name, Descr this gives Name LIKE k OR Descr LIKE k, where k is
      // the key registered for "%milk%".
      return entityFields.stream().map(field -> getFieldComparison(field, prepStatementKey, false))
          .collect(Collectors.joining(" OR "));
    } else if (searchExpression.isSearchUnary()) {
      String prepStatementKey = getPrepStatementKey(searchExpression.asSearchUnary().getOperand().getSearchTerm(),
                                                    strictFullTermMatch,
                                                    preparedStatement);
      // A NOT term becomes NOT LIKE on every field joined with AND, so a row passes only when no
      // field matches.
      return entityFields.stream().map(field -> getFieldComparison(field, prepStatementKey,
                                                                   SearchUnaryOperatorKind.NOT
                                                                       .equals(searchExpression.asSearchUnary().getOperator())))
          .collect(Collectors.joining(" AND "));
    } else if (searchExpression.isSearchBinary()) {
      SearchBinary searchBinary = searchExpression.asSearchBinary();
      // Gives "(left) AND (right)" or the OR form, from the enum name; the left side is walked
      // first, so its parameters are registered first.
      return StringUtils.joinWith(" ",
                                  "(" + traverseSearchExpression(entityFields, searchBinary.getLeftOperand(), strictFullTermMatch,
                                                                 sqlSearch, preparedStatement) + ")",
                                  searchBinary.getOperator().name(),
                                  "(" + traverseSearchExpression(entityFields, searchBinary.getRightOperand(), strictFullTermMatch,
                                                                 sqlSearch, preparedStatement) + ")");
    } else {
      return sqlSearch;
    }

  }

  private String getTermComparison(String term, boolean negateExpression) {
    // Yields " NOT LIKE " plus the key when negated and " LIKE " plus the key otherwise.
    return (negateExpression ? " NOT" : "") + " LIKE " + term;
  }

  private String getPrepStatementKey(String searchTerm, boolean strictFullTermMatch,
                                     SQLPreparedStatementBuilder preparedStatement) {
    // Non-strict mode wraps the term in % so it matches anywhere in the value; strict mode uses
    // the term as the whole pattern.
    final String newTerm = strictFullTermMatch ? searchTerm : "%" + searchTerm + "%";
    return preparedStatement.getParameterKey(newTerm);
  }

  private String getFieldComparison(String field, String term, boolean negateExpression) {
    // Only PGSQL_TO_TEXT casts the column, giving CAST(<column> AS <type>) LIKE <key> with the
    // type from the enum; any other value compares the column directly.
    if (searchFieldsAsType == SearchFieldsAsType.PGSQL_TO_TEXT) {
      return String.format("CAST(%s AS %s)%s",
                           this.delimitIdentifiers.delimit(field), this.searchFieldsAsType.getType(),
                           getTermComparison(term, negateExpression));
    } else {
      return this.delimitIdentifiers.delimit(field) + getTermComparison(term, negateExpression);
    }
  }
}
