/*
 * Produces the tail of a SQL SELECT: an optional ORDER BY followed by row-limit and offset
 * clauses, worded for the dialect named by the SQLLimitRows value. The fluent with* setters store
 * OData paging inputs, and build(SQLPreparedStatementBuilder) turns them into text, registering
 * each limit and offset number with that builder and inserting the key it returns instead of the
 * literal. A non-null page size switches the source of both numbers from top/skip to
 * pageSize/skiptoken. For the FETCH NEXT form, build also supplies a zero offset and a sort on the
 * entity's key properties when they are absent.
 */
package org.mule.extension.internal.transformation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.server.api.uri.queryoption.OrderByItem;
import org.apache.olingo.server.core.uri.parser.OrderByParser;
import org.apache.olingo.server.core.uri.parser.UriTokenizer;
import org.mule.extension.api.transformation.SQLLimitRows;
import org.mule.extension.internal.exception.SQLTransformationException;

/**
 * Uses the {@link DelimitIdentifiers} to handle case sensitive names
 *
 */
public class PaginationBuilder {

  /**
   * When not null, replaces top as the limit and makes skiptoken, not skip, the offset; see
   * getLimit and getOffset.
   */
  private Integer pageSize;
  private Integer top;
  private Integer skiptoken;
  private Integer skip;
  /**
   * Used to resolve $orderby property paths and, for the FETCH dialect, to supply key property
   * names as a default sort.
   */
  private EdmEntityType entityType;
  /**
   * Key into all three dialect maps below, so it decides the wording of every clause and whether
   * limit or offset comes first.
   */
  private SQLLimitRows limitRows;
  private String orderBy;
  private OrderByParser orderByParser;
  private final DelimitIdentifiers delimitIdentifiers;

  public PaginationBuilder(DelimitIdentifiers delimitIdentifiers) {
    this.delimitIdentifiers = delimitIdentifiers;
  }

  /**
   * Limit clause per dialect; for a limit of 10 the LIMIT form gives " LIMIT " plus the key
   * registered for 10, and the FETCH form gives " FETCH NEXT <key> ROWS ONLY".
   */
  private static final Map<SQLLimitRows, BiFunction<Integer, SQLPreparedStatementBuilder, String>> rowsLimitSentences;

  static {
    rowsLimitSentences = new HashMap<SQLLimitRows, BiFunction<Integer, SQLPreparedStatementBuilder, String>>() {

      {
        put(SQLLimitRows.LIMIT,
            (limit, sqlPreparedStatementBuilder) -> " LIMIT " + sqlPreparedStatementBuilder.getParameterKey(limit));
        put(SQLLimitRows.FETCH_NEXT_ROWS_ONLY,
            (limit, sqlPreparedStatementBuilder) -> " FETCH NEXT " + sqlPreparedStatementBuilder
                .getParameterKey(limit) + " ROWS ONLY");

      }
    };
  }

  /**
   * Orders the finished limit and offset texts: the LIMIT dialect writes limit then offset, the
   * FETCH dialect writes offset then limit.
   */
  private static final Map<SQLLimitRows, BiFunction<String, String, String>> offsetPositions;

  static {
    offsetPositions = new HashMap<SQLLimitRows, BiFunction<String, String, String>>() {

      {
        put(SQLLimitRows.LIMIT, (limitSentence, offsetSentence) -> limitSentence + offsetSentence);
        put(SQLLimitRows.FETCH_NEXT_ROWS_ONLY, (limitSentence, offsetSentence) -> offsetSentence + limitSentence);
      }
    };
  }

  /**
   * Offset clause per dialect; both start with " OFFSET " and the registered key, and the FETCH
   * form adds " ROWS".
   */
  private final Map<SQLLimitRows, BiFunction<Integer, SQLPreparedStatementBuilder, String>> offsetSentences =
      new HashMap<SQLLimitRows, BiFunction<Integer, SQLPreparedStatementBuilder, String>>() {

        {
          put(SQLLimitRows.LIMIT,
              (value, sqlPreparedStatementBuilder) -> " OFFSET " + sqlPreparedStatementBuilder
                  .getParameterKey(value));
          put(SQLLimitRows.FETCH_NEXT_ROWS_ONLY,
              (value, sqlPreparedStatementBuilder) -> " OFFSET " + sqlPreparedStatementBuilder
                  .getParameterKey(value) + " ROWS");
        }
      };

  public PaginationBuilder withPageSize(Integer pageSize) {
    this.pageSize = pageSize;
    return this;
  }

  public PaginationBuilder withTop(Integer top) {
    this.top = top;
    return this;
  }

  public PaginationBuilder withSkipToken(Integer skipToken) {
    this.skiptoken = skipToken;
    return this;
  }

  public PaginationBuilder withSkip(Integer skip) {
    this.skip = skip;
    return this;
  }

  public PaginationBuilder withEntityType(EdmEntityType entityType) {
    this.entityType = entityType;
    return this;
  }

  public PaginationBuilder withLimitRows(SQLLimitRows limitRows) {
    this.limitRows = limitRows;
    return this;
  }

  public PaginationBuilder withOrderBy(String orderBy) {
    this.orderBy = orderBy;
    return this;
  }

  public PaginationBuilder withOrderByParser(OrderByParser orderByParser) {
    this.orderByParser = orderByParser;
    return this;
  }

  /**
   * Build the pagination for SQL
   *
   * @return the ORDER BY, limit and offset clauses
   */
  public String build(SQLPreparedStatementBuilder sqlPreparedStatementBuilder) {
    // Arguments run left to right, so the limit value is registered with the statement builder
    // before the offset value, even where the FETCH text places the offset first.
    return build(sqlPreparedStatementBuilder, generateOrderBy(orderBy), generateLimit(sqlPreparedStatementBuilder),
                 generateOffset(sqlPreparedStatementBuilder));
  }

  private String build(SQLPreparedStatementBuilder sqlPreparedStatementBuilder, String orderBy, String limit, String offset) {
    BiFunction<String, String, String> offsetOrder = offsetPositions.get(limitRows);
    //Only check for other than Limit Rows as OFFSET is not valid without ORDER BY
    if (!SQLLimitRows.LIMIT.equals(limitRows) && (!limit.isEmpty() || !offset.isEmpty())) {
      // In this dialect FETCH NEXT is always preceded by an OFFSET; with only a limit, a zero
      // offset is registered, giving e.g. " OFFSET <key for 0> ROWS FETCH NEXT <key for 10> ROWS
      // ONLY".
      if (offset.isEmpty()) {
        offset = offsetSentences.get(limitRows).apply(0, sqlPreparedStatementBuilder);
      }
      //usually an ORDER BY clause is needed on a OFFSET
      if (orderBy.isEmpty()) {
        // Key names are joined with commas and parsed as an OData $orderby, so keys Id and Code
        // sort by Id ASC, Code ASC; this needs entityType and orderByParser to be set.
        orderBy = this.generateOrderBy(String.join(",", entityType.getKeyPredicateNames()));
      }
      return orderBy + offsetOrder.apply(limit, offset);
    }

    // Reached for the LIMIT dialect or when there is neither limit nor offset. An offset may be emitted alone, and
    // no ORDER BY fallback is added.
    return orderBy + offsetOrder.apply(limit, offset);
  }

  private Optional<Integer> getLimit() {
    // Page size wins over top: pageSize 50 with top 10 gives a limit of 50; both null gives no
    // limit clause.
    return Optional.ofNullable(pageSize != null ? pageSize : top);
  }

  private Optional<Integer> getOffset() {
    // With a page size only skiptoken counts: pageSize 50, skiptoken null and skip 20 give no
    // offset.
    return Optional.ofNullable(pageSize != null ? skiptoken : skip);
  }

  private String generateOffset(SQLPreparedStatementBuilder sqlPreparedStatementBuilder) {
    return getOffset().map(value -> offsetSentences.get(limitRows).apply(value, sqlPreparedStatementBuilder))
        .orElse("");
  }

  private String generateLimit(SQLPreparedStatementBuilder sqlPreparedStatementBuilder) {
    return getLimit().map(limit -> rowsLimitSentences
        .get(limitRows).apply(limit, sqlPreparedStatementBuilder)).orElse("");
  }

  private String generateOrderBy(String orderBy) {
    // Null, empty or whitespace input yields no ORDER BY clause at all.
    return StringUtils.isBlank(orderBy) ? "" : " ORDER BY " + getSQLOrderBy(orderBy);
  }

  private String getSQLOrderBy(String rawOrderBy) {
    try {
      UriTokenizer orderByTokenizer = new UriTokenizer(rawOrderBy);
      // Property paths are resolved against entityType; any parse failure is wrapped in a
      // SQLTransformationException below.
      List<OrderByItem> orders = orderByParser.parse(orderByTokenizer, entityType, Collections.emptyList(), Collections.emptyMap()).getOrders();
      OrderByExpressionVisitor visitor = new OrderByExpressionVisitor(delimitIdentifiers);
      List<String> ordersString = orders.stream().map(orderByItem -> {
        try {
          String primitivePropertyName = orderByItem.getExpression().accept(visitor);
          String ordering = orderByItem.isDescending() ? "DESC" : "ASC";
          return primitivePropertyName + " " + ordering;
        } catch (Exception e) {
          // The exception is unchecked so it can leave the lambda; the outer catch then wraps it
          // again with the same message.
          throw new SQLTransformationException("An error occurred while generating SQL transformation for $orderby", e);
        }
      }).collect(Collectors.toList());

      // For "Name desc,Id" the items come out as the Name column with DESC and the Id column with
      // ASC, separated by ", ".
      return String.join(", ", ordersString);
    } catch (Exception e) {
      throw new SQLTransformationException("An error occurred while generating SQL transformation for $orderby", e);
    }
  }

}
