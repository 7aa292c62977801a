/*
 * Parses a DSQL query by recursive descent over regex tokens and calls the translator part by
 * part, in query order: fields, type, the WHERE condition (OR over AND, so AND binds tighter),
 * ORDER BY, LIMIT and OFFSET; getTranslation then gives the native query. Keywords match
 * case-insensitively. A missing keyword or a leftover token throws IllegalArgumentException, a
 * query that ends early throws from List.get, and literals reach the translator with their quotes
 * kept.
 */
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.runtime.extension.api.dsql.Direction;
import org.mule.runtime.extension.api.dsql.EntityType;
import org.mule.runtime.extension.api.dsql.Field;
import org.mule.runtime.extension.api.dsql.OperatorTranslator;
import org.mule.runtime.extension.api.dsql.QueryTranslator;
import org.mule.runtime.extension.api.dsql.Value;

/**
 * The host's DataSense query language for a {@code @Query} parameter given as {@code dsql:...}: it parses
 * {@code SELECT fields FROM type [WHERE condition] [ORDER BY fields [ASC|DESC]] [LIMIT n] [OFFSET n]} (conditions of
 * {@code = <> != < > <= >= LIKE} between a field and a literal, joined by AND and OR, in parentheses) and hands it, part
 * by part, to the parameter's translator, whose translation is the native query.
 */
final class Dsql {

  private static final Pattern TOKEN =
      Pattern.compile("\\s*('(?:[^']|'')*'|<>|!=|<=|>=|[=<>(),*]|[^\\s=<>!(),']+)");

  private final List<String> tokens = new ArrayList<>();
  private final QueryTranslator translator;
  private int next;

  private Dsql(String query, QueryTranslator translator) {
    Matcher matcher = TOKEN.matcher(query.trim());
    while (matcher.find()) {
      tokens.add(matcher.group(1));
    }
    this.translator = translator;
  }

  static String translate(String query, Class<?> translatorClass) throws Exception {
    Dsql dsql = new Dsql(query, (QueryTranslator) translatorClass.getDeclaredConstructor().newInstance());
    dsql.query();
    return dsql.translator.getTranslation();
  }

  private void query() {
    expect("SELECT");
    translator.translateFields(fields());
    expect("FROM");
    translator.translateTypes(new EntityType(tokens.get(next++)));
    if (accept("WHERE")) {
      translator.translateBeginExpression();
      or();
    }
    if (accept("ORDER")) {
      expect("BY");
      List<Field> fields = fields();
      Direction direction = accept("DESC") ? Direction.DESC : Direction.ASC;
      accept("ASC");
      translator.translateOrderByFields(fields, direction);
    }
    if (accept("LIMIT")) {
      translator.translateLimit(Integer.parseInt(tokens.get(next++)));
    }
    if (accept("OFFSET")) {
      translator.translateOffset(Integer.parseInt(tokens.get(next++)));
    }
    if (next < tokens.size()) {
      throw new IllegalArgumentException("Unexpected '" + tokens.get(next) + "' in the query");
    }
  }

  private List<Field> fields() {
    List<Field> fields = new ArrayList<>();
    do {
      fields.add(new Field(tokens.get(next++)));
    } while (accept(","));
    return fields;
  }

  private void or() {
    and();
    while (accept("OR")) {
      translator.translateOR();
      and();
    }
  }

  private void and() {
    condition();
    while (accept("AND")) {
      translator.translateAnd();
      condition();
    }
  }

  private void condition() {
    if (accept("(")) {
      translator.translateInitPrecedence();
      or();
      expect(")");
      translator.translateEndPrecedence();
      return;
    }
    Field field = new Field(tokens.get(next++));
    String operator = operator(tokens.get(next++));
    translator.translateComparison(operator, field, literal(tokens.get(next++)));
  }

  private String operator(String token) {
    OperatorTranslator operators = translator.operatorTranslator();
    switch (token.toUpperCase()) {
      case "=":
        return operators.equalsOperator();
      case "<>":
      case "!=":
        return operators.notEqualsOperator();
      case "<":
        return operators.lessOperator();
      case ">":
        return operators.greaterOperator();
      case "<=":
        return operators.lessOrEqualsOperator();
      case ">=":
        return operators.greaterOrEqualsOperator();
      case "LIKE":
        return operators.likeOperator();
      default:
        throw new IllegalArgumentException("Unknown operator '" + token + "' in the query");
    }
  }

  /** A literal, given as the query wrote it: strings quoted, numbers, booleans and null bare. */
  private static Value<?> literal(String token) {
    return new Value<Object>() {

      public Object getValue() {
        return token;
      }

      @Override
      public String toString() {
        return token;
      }
    };
  }

  private boolean accept(String word) {
    if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(word)) {
      next++;
      return true;
    }
    return false;
  }

  private void expect(String word) {
    if (!accept(word)) {
      throw new IllegalArgumentException("Expected " + word + (next < tokens.size() ? " at '" + tokens.get(next) + "'" : ""));
    }
  }
}
