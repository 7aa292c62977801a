/*
 * Builds a parametrized SQL SELECT for one entity set from OData query options and entity
 * metadata. The with* setters collect inputs; build() first warns if the entity set is missing
 * from the Edm, creates the DelimitIdentifiers used for every identifier, then concatenates the
 * SELECT list, FROM, WHERE and the PaginationBuilder tail. All parts share one
 * SQLPreparedStatementBuilder, so filter, search and paging values appear as parameter keys in the
 * text while their values are collected for the returned SQLPreparedStatementQuery. Filter and
 * orderby text is parsed with Olingo parsers bound to the same Edm.
 */
package org.mule.extension.internal.transformation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.core.uri.parser.FilterParser;
import org.apache.olingo.server.core.uri.parser.OrderByParser;
import org.apache.olingo.server.core.uri.parser.UriTokenizer;
import org.mule.extension.api.transformation.SQLSelectTransformationParameters;
import org.mule.extension.internal.exception.SQLTransformationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a parametrized SQL SELECT statement from OData system query options.
 */
public class SQLSelectQueryBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(SQLSelectQueryBuilder.class);

  /**
   * Raw $filter, $select, $search and $orderby texts, kept as given until build parses them.
   */
  private String filter;
  private String select;
  private String search;
  private String orderBy;
  /**
   * Paging numbers already converted by getInteger; null means the option was absent or blank.
   */
  private Integer skip;
  private Integer top;
  private Integer skiptoken;
  private Integer pageSize;
  /**
   * Serves both as the column list when $select is absent or "*" and as the columns searched by
   * $search.
   */
  private List<String> entityTypeFields;
  private String entitySetName;
  private String databaseSchema;
  private String entityTypeName;
  /**
   * Key name to value pairs; values are copied into OData filter text unchanged, so they must
   * already be OData literals, e.g. a quoted 'A' for a string key.
   */
  private Map<String, String> entityTypeKeys;
  /**
   * Required before build, which reads the delimiter, limit dialect, date transform type and
   * search settings from it.
   */
  private SQLSelectTransformationParameters sqlSelectTransformationParameters;
  private DelimitIdentifiers delimitIdentifiers;
  private final FilterParser filterParser;
  private final OrderByParser orderByParser;
  /**
   * Namespace of the entity container, combined with entityTypeName to look up the entity type.
   */
  private final String containerNamespace;
  private final Edm edm;

  public SQLSelectQueryBuilder(Edm edm, OData odata) {
    this.filterParser = new FilterParser(edm, odata);
    this.orderByParser = new OrderByParser(edm, odata);
    this.containerNamespace = edm.getEntityContainer().getNamespace();
    this.edm = edm;
  }

  public SQLSelectQueryBuilder withEntityTypeFields(List<String> entityTypeFields) {
    this.entityTypeFields = entityTypeFields;
    return this;
  }

  public SQLSelectQueryBuilder withEntitySetName(String entitySetName) {
    this.entitySetName = entitySetName;
    return this;
  }

  public SQLSelectQueryBuilder withEntityTypeName(String entityTypeName) {
    this.entityTypeName = entityTypeName;
    return this;
  }

  public SQLSelectQueryBuilder withEntityTypeKeys(Map<String, String> entityTypeKeys) {
    this.entityTypeKeys = entityTypeKeys;
    return this;
  }

  /**
   * Keys are option names without the "$" prefix; a null map leaves all options unchanged, while a
   * non-null map resets any option it lacks to null.
   */
  public SQLSelectQueryBuilder withSystemQueryOptions(Map<String, String> systemQueryOptions) {
    if (systemQueryOptions != null) {
      this.skiptoken = getInteger(systemQueryOptions, "skiptoken");
      this.skip = getInteger(systemQueryOptions, "skip");
      this.top = getInteger(systemQueryOptions, "top");
      this.filter = systemQueryOptions.get("filter");
      this.select = systemQueryOptions.get("select");
      this.search = systemQueryOptions.get("search");
      this.orderBy = systemQueryOptions.get("orderby");
    }
    return this;
  }

  /**
   * Blank or missing values count as absent; "abc" for key "top" raises a
   * SQLTransformationException with "Only Integer top is supported".
   */
  private static Integer getInteger(Map<String, String> systemQueryOptions, String key) {
    String value = systemQueryOptions.get(key);
    try {
      if (StringUtils.isBlank(value)) {
        return null;
      }
      return Integer.valueOf(value);
    } catch (NumberFormatException e) {
      throw new SQLTransformationException(String.format("Only Integer %s is supported", key), e);
    }
  }

  public SQLSelectQueryBuilder withPageSize(Integer pageSize) {
    this.pageSize = pageSize;
    return this;
  }

  public SQLSelectQueryBuilder withTransformationParameters(SQLSelectTransformationParameters sqlSelectTransformationParameters) {
    this.sqlSelectTransformationParameters = sqlSelectTransformationParameters;
    return this;
  }

  public SQLSelectQueryBuilder withDatabaseSchema(String databaseSchema) {
    this.databaseSchema = databaseSchema;
    return this;
  }

  public SQLPreparedStatementQuery build() {
    // Only logs a warning when no container declares the entity set; building goes on.
    validateEntitySetExists(this.entitySetName, this.edm);
    // Must come before the generate methods, which all delimit identifiers through this field.
    this.delimitIdentifiers = new DelimitIdentifiers(this.sqlSelectTransformationParameters.getSqlIdentifiersDelimiter());
    final EdmEntityType entityType = getEntityType();
    SQLPreparedStatementBuilder sqlPreparedStatementBuilder = new SQLPreparedStatementBuilder();
    PaginationBuilder paginationBuilder = new PaginationBuilder(delimitIdentifiers)
        .withEntityType(entityType)
        .withLimitRows(this.sqlSelectTransformationParameters.getSqlLimitRows())
        .withOrderBy(this.orderBy)
        .withSkip(this.skip)
        .withPageSize(this.pageSize)
        .withSkipToken(this.skiptoken)
        .withOrderByParser(this.orderByParser)
        .withTop(this.top);

    // Arguments are evaluated left to right, so filter parameters are registered before search
    // parameters and both before paging ones, matching their order in the SQL text.
    String sqlQuery = String.format("%s%s%s%s",
                                    generateSelect(),
                                    generateFrom(),
                                    generateWhere(sqlPreparedStatementBuilder, entityType),
                                    paginationBuilder.build(sqlPreparedStatementBuilder));
    return new SQLPreparedStatementQuery(sqlQuery, sqlPreparedStatementBuilder.getParameters());
  }

  private String generateWhere(SQLPreparedStatementBuilder sqlPreparedStatementBuilder, EdmEntityType entityType) {
    String rawOdataFilter = generateOdataFilter(entityTypeKeys);
    if(StringUtils.isNotBlank(this.filter)){
      // The user filter and the key filter are each parenthesised and combined. For example, "Price
      // gt 5" with key Id=3 gives "(Price gt 5) and (Id eq 3)".
      rawOdataFilter = StringUtils.isNotBlank(rawOdataFilter) ? "(" + filter + ") and (" + rawOdataFilter + ")" : filter;
    }
    // The combined OData text is parsed as one filter against the entity type.
    String whereClause = StringUtils.isBlank(rawOdataFilter) ?
                         "" :
                         " WHERE " + this.getSQLFilter(rawOdataFilter, sqlPreparedStatementBuilder, entityType);
    // Search is added only when enabled in the transformation parameters, ANDed after any filter,
    // or alone as " WHERE (...)".
    if (StringUtils.isNotBlank(this.search) && this.sqlSelectTransformationParameters.isSearchTransformationEnabled()) {
      whereClause = StringUtils.isBlank(whereClause) ? " WHERE " : whereClause + " AND ";
      whereClause = whereClause + "(" +
          new SearchMatchByEntrySQLTranslator(this.delimitIdentifiers, this.sqlSelectTransformationParameters.getSearchFieldsAsType())
              .transformToSqlWhereClause(this.search,
                                         this.entityTypeFields,
                                         this.sqlSelectTransformationParameters.isStrictSearchTermMatch(),
                                         sqlPreparedStatementBuilder) + ")";
    }
    return whereClause;
  }

  private String generateFrom() {
    // A schema prefix is added only when a schema is set, e.g. schema sales and set Orders give
    // the two delimited names joined by a dot.
    String schemaPrefix = Optional.ofNullable(this.databaseSchema).map(s ->
                                                                           this.delimitIdentifiers.delimit(databaseSchema) + "."
    ).orElse("");
    return " FROM " + schemaPrefix + this.delimitIdentifiers.delimit(entitySetName);
  }

  private String generateSelect() {
    // A null or "*" $select picks every entity field; otherwise the list is split on commas.
    List<String> fields = this.select == null || "*".equals(this.select) ? entityTypeFields : Arrays.asList(select.split(","));
    return "SELECT " + String.join(", ", this.delimitIdentifiers.delimit(fields));
  }

  private String generateOdataFilter(Map<String, String> entityTypeKeys) {
    // Without keys the WHERE clause rests on $filter alone.
    if (entityTypeKeys == null) {
      return "";
    }
    StringBuilder filterBuilder = new StringBuilder();
    // Counts entries so " and " goes between pairs, not before the first; keys Id=3 and Code='A'
    // give "Id eq 3 and Code eq 'A'", in the map's iteration order.
    int counter = 0;
    for (Map.Entry<String, String> entityTypeKey : entityTypeKeys.entrySet()) {
      if (counter != 0) {
        filterBuilder.append(" and ");
      }
      filterBuilder.append(entityTypeKey.getKey());
      filterBuilder.append(" eq ");
      filterBuilder.append(entityTypeKey.getValue());
      counter++;
    }
    return filterBuilder.toString();
  }

  /**
   * transform ODATA $filter to a SQL WHERE clause
   *
   * The values are parametrized through the prepared statement builder, and field and entity names are delimited.
   *
   * @param rawFilter the OData $filter expression
   * @return the SQL condition
   */
  private String getSQLFilter(String rawFilter, SQLPreparedStatementBuilder sqlPreparedStatementBuilder,
                              EdmEntityType entityType) {
    String dateTransformType = this.sqlSelectTransformationParameters.getDateTransformType();
    FilterExpressionToSQLVisitor expressionVisitor =
        new FilterExpressionToSQLVisitor(sqlPreparedStatementBuilder, this.delimitIdentifiers, dateTransformType);
    UriTokenizer filterTokenizer = new UriTokenizer(rawFilter);
    // Parser and visitor failures alike are wrapped in a SQLTransformationException naming
    // $filter.
    try {
      Expression expression = filterParser.parse(filterTokenizer, entityType, Collections.emptyList(), Collections.emptyMap()).getExpression();
      return expression.accept(expressionVisitor).sql();
    } catch (Exception e) {
      throw new SQLTransformationException("An error occurred while generating SQL transformation for $filter", e);
    }

  }

  private EdmEntityType getEntityType() {
    // The name is qualified with the container's namespace, e.g. namespace ns and type Order give
    // ns.Order.
    FullQualifiedName fullQualifiedName = new FullQualifiedName(this.containerNamespace, entityTypeName);
    return this.edm.getEntityType(fullQualifiedName);
  }

  private static void validateEntitySetExists(String entitySetName, Edm edm) {
    // Checks only schemas that have an entity container, stopping at the first one that declares
    // the set name.
    EdmEntitySet edmEntitySet = edm.getSchemas().stream().filter(schema -> schema.getEntityContainer() != null)
        .map(schema -> schema.getEntityContainer().getEntitySet(entitySetName))
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
    if (edmEntitySet == null) {
      LOGGER.warn(String.format("No EntitySet that matches provided name \"%s\" found", entitySetName));
    }
  }

}
