/*
 * Turns the callbacks of Mule's DSQL QueryTranslator into SOQL text. Fields become "SELECT a,b",
 * the entity type becomes " FROM X", and an expression opens with " WHERE " followed by
 * comparisons joined by AND or OR and grouped by parentheses. ORDER BY, LIMIT and OFFSET clauses
 * are appended last. getTranslation returns everything appended so far; the buffer is never reset,
 * so an instance holds the text of one query.
 */
package org.mule.extension.salesforce.internal.datasense.query;

import java.util.List;

import org.mule.runtime.extension.api.dsql.Direction;
import org.mule.runtime.extension.api.dsql.EntityType;
import org.mule.runtime.extension.api.dsql.Field;
import org.mule.runtime.extension.api.dsql.QueryTranslator;
import org.mule.runtime.extension.api.dsql.Value;

/**
 * Appends each fragment to one buffer as the callbacks arrive, so the output order is the order in
 * which the translate methods are called.
 */
public class SalesforceQueryTranslator implements QueryTranslator {

  private StringBuilder translation = new StringBuilder("");

  @Override
  public String getTranslation() {
    return translation.toString();
  }

  @Override
  public void translateAnd() {
    translation.append(" AND ");
  }

  @Override
  public void translateBeginExpression() {
    translation.append(" WHERE ");
  }

  @Override
  public void translateComparison(String operator, Field field, Value<?> value) {
    // The value is written through its toString with no quoting, so field Id, operator "=" and
    // value 5 give "Id = 5".
    translation.append(field.getName() + " " + operator + " " + value.getValue().toString());
  }

  @Override
  public void translateEndPrecedence() {
    translation.append(")");
  }

  @Override
  public void translateFields(List<Field> fields) {
    StringBuilder builder = new StringBuilder("");

    for (Field f : fields) {
      // A comma is written only once the builder holds text, so [Id, Name] gives "Id,Name"; an
      // empty list leaves "SELECT " with no field names.
      if (builder.toString().length() > 0) {
        builder.append(",");
      }
      builder.append(f.getName());
    }
    translation.append("SELECT ");
    translation.append(builder.toString());
  }

  @Override
  public void translateInitPrecedence() {
    translation.append("(");
  }

  @Override
  public void translateLimit(int limit) {
    translation.append(" LIMIT ").append(limit);
  }

  @Override
  public void translateOR() {
    translation.append(" OR ");
  }

  @Override
  public void translateOffset(final int offset) {
    translation.append(" OFFSET ").append(offset);
  }


  @Override
  public void translateOrderByFields(List<Field> fields, Direction direction) {

    // An empty list appends nothing, so no ORDER BY clause appears and the direction is ignored.
    if (!fields.isEmpty()) {
      StringBuilder orderByFields = new StringBuilder("");

      for (Field f : fields) {
        if (orderByFields.toString().length() > 0)
          orderByFields.append(",");
        orderByFields.append(f.getName());
      }

      translation.append(" ORDER BY ").append(orderByFields).append(" ").append(direction.toString());
    }
  }

  @Override
  public void translateTypes(EntityType type) {
    translation.append(" FROM ").append(type.getName());
  }

}
