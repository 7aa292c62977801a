/*
 * Holds the options for turning an OData query into a SQL SELECT: whether and how $search becomes
 * a WHERE clause, row limiting, identifier delimiting, date handling and an optional cast for
 * searched fields. Each constructor sets its own subset of fields. Any field a constructor skips
 * keeps the Java default of false or null. getDateTransformType then falls back to the String
 * label, so that value never reads as null.
 */
package org.mule.extension.api.transformation;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.sdk.api.annotation.Expression;
import org.mule.sdk.api.annotation.values.OfValues;
import org.mule.sdk.api.meta.ExpressionSupport;

/**
 * Configuration parameters for the SQL SELECT transformation.
 *
 */
public class SQLSelectTransformationParameters {

  @Parameter
  @Summary("Enables $search transformation to WHERE clause")
  @Optional(defaultValue = "true")
  private boolean searchTransformationEnabled;

  @Parameter
  @Optional
  @Summary("Enables full term match for $search")
  private boolean strictSearchTermMatch;

  @Parameter
  @Optional
  @Summary("Option to limit the number of rows")
  private SQLLimitRows sqlLimitRows;

  @Parameter
  @Optional
  @Summary("Option to delimit identifiers")
  private SQLIdentifiersDelimiter sqlIdentifiersDelimiter;

  /**
   * Stores a DateTransformType label rather than a constant. The allowed values come from
   * DateTransformationTypeValueProvider, and the default "String" equals
   * DateTransformType.STRING's label.
   */
  @Parameter
  @OfValues(DateTransformationTypeValueProvider.class)
  @Optional(defaultValue = "String")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Options for transformation of date/datetime values")
  private String dateTransformType;

  /**
   * Left null when omitted, which the summary defines as no type-casting for $search.
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Data type to which fields are type-casted for $search operation. If empty, no type-casting is performed.")
  private SearchFieldsAsType searchFieldsAsType;

  public SQLSelectTransformationParameters() {
    this.searchTransformationEnabled = true;
    this.strictSearchTermMatch = false;
    this.sqlLimitRows = SQLLimitRows.LIMIT;
    this.dateTransformType = DateTransformType.STRING.getStringValue();
    this.searchFieldsAsType = null;
  }

  /**
   * The given date type is stored as is, even null; the getter covers null.
   */
  public SQLSelectTransformationParameters(String dateTransformType) {
    this.searchTransformationEnabled = true;
    this.strictSearchTermMatch = false;
    this.sqlLimitRows = SQLLimitRows.LIMIT;
    this.dateTransformType = dateTransformType;
  }

  /**
   * Leaves the date type, delimiter and cast type unset. The date type then reads as the String
   * label through its getter.
   */
  public SQLSelectTransformationParameters(boolean searchTransformationEnabled, boolean strictSearchTermMatch) {
    this.searchTransformationEnabled = searchTransformationEnabled;
    this.strictSearchTermMatch = strictSearchTermMatch;
    this.sqlLimitRows = SQLLimitRows.LIMIT;
  }

  /**
   * Takes the limit option exactly as passed, with no fallback to LIMIT, and leaves the date type
   * and cast type unset.
   */
  public SQLSelectTransformationParameters(boolean searchTransformationEnabled, boolean strictSearchTermMatch,
                                           SQLLimitRows sqlLimitRows, SQLIdentifiersDelimiter delimiter) {
    this.searchTransformationEnabled = searchTransformationEnabled;
    this.strictSearchTermMatch = strictSearchTermMatch;
    this.sqlLimitRows = sqlLimitRows;
    this.sqlIdentifiersDelimiter = delimiter;
  }

  public boolean isStrictSearchTermMatch() {
    return strictSearchTermMatch;
  }

  public boolean isSearchTransformationEnabled() {
    return searchTransformationEnabled;
  }

  public SQLLimitRows getSqlLimitRows() {
    return sqlLimitRows;
  }

  public SQLIdentifiersDelimiter getSqlIdentifiersDelimiter() {
    return sqlIdentifiersDelimiter;
  }

  /**
   * Null comes from the constructors that skip this field. For example, new
   * SQLSelectTransformationParameters(true, false) yields "String" here.
   */
  public String getDateTransformType() {
    return dateTransformType == null ? DateTransformType.STRING.getStringValue() : dateTransformType;
  }

  public SearchFieldsAsType getSearchFieldsAsType() {
    return searchFieldsAsType;
  }
}
