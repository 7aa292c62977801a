/*
 * Builds an OData query string from DSQL translation callbacks, all appending to one
 * StringBuilder. Fields become $select, and order fields become $orderby. A where expression
 * becomes $filter, with and/or, parentheses and comparisons appended in call order, and a positive
 * limit becomes $top. translateTypes inserts the entity name and "?" at the front, giving for
 * example "accounts?$select=name&$filter=...". useAnd records whether an option has already been
 * written, so later options begin with "&". An instance holds the state of one query.
 */
package org.mule.extension.microsoftdynamics365.internal.query;

import java.util.List;

import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.runtime.extension.api.dsql.Direction;
import org.mule.runtime.extension.api.dsql.EntityType;
import org.mule.runtime.extension.api.dsql.Field;
import org.mule.runtime.extension.api.dsql.OperatorTranslator;
import org.mule.runtime.extension.api.dsql.QueryTranslator;
import org.mule.runtime.extension.api.dsql.Value;

public class DynamicsQueryTranslator implements QueryTranslator {

  StringBuilder translation;
  Dynamics365Connection connection;
  private static final String SELECT_ALL = "*";
  private static final String QUESTION_MARK = "?";
  private static final String COMMA = ",";
  private static final String EMPTY_SPACE = " ";
  public static final String LIKE = " like ";
  public static final String CONTAINS = "contains";

  boolean isSelectAll = false;
  /**
   * Becomes true once any query option is written, so the next option is prefixed with "&" instead
   * of starting bare.
   */
  boolean useAnd = false;

  public DynamicsQueryTranslator() {
    this.translation = new StringBuilder("");
  }

  @Override
  public void translateFields(List<Field> fields) {
    // Select-all applies only when there is exactly one field named "*". In that case nothing is
    // appended and useAnd stays false. Fields [name, revenue] give "$select=name,revenue".
    isSelectAll = fields.size() == 1 && fields.get(0).getName().equals(SELECT_ALL);
    String selectFields = "";
    if (!isSelectAll) { // if is not select * then iterate over fields
      selectFields = "$select=";
      for (int i = 0; i < fields.size(); i++) {
        final Field field = fields.get(i);
        selectFields += field.getName();
        if (i != fields.size() - 1) { // if it is not last select field, add ','
          selectFields += COMMA;
        }
      }
      useAnd = true;
    }

    this.translation.append(selectFields);

  }

  @Override
  public void translateTypes(EntityType entityType) {
    try {
      // Inserting "?" and then the name, both at index 0, puts the name first ("accounts?..."),
      // whenever this is called relative to the other callbacks.
      translation.insert(0, QUESTION_MARK);
      translation.insert(0, entityType.getName());
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  @Override
  public void translateOrderByFields(List<Field> orderByFields, Direction direction) {
    // The prefix is chosen before the empty check. An empty list appends nothing and leaves useAnd
    // unchanged. Fields [name, createdon] give "$orderby=name X,createdon X", where X is the
    // direction's name in lower case.
    String orderBy = useAnd ? "&$orderby=" : "$orderby=";

    if (!orderByFields.isEmpty()) {
      final String directionString = EMPTY_SPACE + direction.name().toLowerCase();
      boolean firstField = true;
      for (Field orderByField : orderByFields) {
        if (!firstField) { // separate order by fields with ','
          orderBy += COMMA;
        }
        orderBy += orderByField.getName() + directionString;
        firstField = false;
      }
      this.translation.append(orderBy);
      useAnd = true;
    }
  }

  @Override
  public void translateAnd() {
    this.translation.append(" and ");
  }

  @Override
  public void translateOR() {
    this.translation.append(" or ");
  }

  @Override
  public void translateComparison(String operator, Field field, Value<?> value) {
    // A field name containing a space is wrapped in single quotes.
    String name = addQuotesIfNeeded(field.getName());
    // The like operator is rewritten as contains(name,value). Every other operator is placed
    // between the name and the value's text.
    if (operator.equals(LIKE)) {
      this.translation.append(CONTAINS).append("(").append(name).append(COMMA).append(value.toString()).append(")");
    } else {
      this.translation.append(name)
              .append(operator)
              .append(value.toString());
    }
  }

  @Override
  public void translateBeginExpression() {
    // Opens the filter. The comparisons, and/or and parentheses that follow are appended directly
    // after it.
    String filterBy = useAnd ? "&$filter=" : "$filter=";
    this.translation.append(filterBy);
    useAnd = true;
  }

  @Override
  public void translateInitPrecedence() {
    this.translation.append("(");
  }

  @Override
  public void translateEndPrecedence() {
    this.translation.append(")");
  }

  @Override
  public void translateLimit(int limit) {
    // A limit of zero or less adds nothing.
    String top = useAnd? "&$top=":"$top=";
    if (limit > 0) {
      this.translation.append(top).append(limit);
    }
  }

  @Override
  public void translateOffset(int offset) {
    // offset is not translated
  }


  @Override
  public String getTranslation() {
    return this.translation.toString();
  }

  @Override
  public OperatorTranslator operatorTranslator() {
    return new DSQLtoOdataOperatorTranslator();
  }

  private String addQuotesIfNeeded(String name) {
    return name.contains(EMPTY_SPACE) ? "'" + name + "'" : name;
  }
}
