/*
 * Turns a parsed OData $filter tree into SQL for a WHERE clause. Olingo walks the tree bottom-up
 * and calls these visit methods with the children already converted, each returning an
 * SqlFragment. Literal values never appear in the SQL text: each is registered with the shared
 * SQLPreparedStatementBuilder, and the key it returns is placed in the SQL. The builder therefore
 * collects parameters across the whole walk, and visitMethodCall later rewrites one of them into a
 * LIKE pattern. Boolean results are carried as predicates with separate true and false forms,
 * which the logical, NOT and boolean-literal paths swap or combine rather than only prefixing NOT.
 */
package org.mule.extension.internal.transformation;

import static org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind.ADD;
import static org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind.AND;
import static org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind.DIV;
import static org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind.EQ;
import static org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind.GE;
import static org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind.GT;
import static org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind.IN;
import static org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind.LE;
import static org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind.LT;
import static org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind.MOD;
import static org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind.MUL;
import static org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind.NE;
import static org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind.OR;
import static org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind.SUB;
import static org.apache.olingo.server.api.uri.queryoption.expression.MethodKind.CONTAINS;
import static org.apache.olingo.server.api.uri.queryoption.expression.MethodKind.ENDSWITH;
import static org.apache.olingo.server.api.uri.queryoption.expression.MethodKind.STARTSWITH;
import static org.apache.olingo.server.api.uri.queryoption.expression.UnaryOperatorKind.MINUS;
import static org.apache.olingo.server.api.uri.queryoption.expression.UnaryOperatorKind.NOT;
import static org.mule.extension.internal.transformation.SqlFragment.notTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.commons.core.edm.primitivetype.EdmBoolean;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDate;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDateTimeOffset;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitor;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;
import org.apache.olingo.server.api.uri.queryoption.expression.UnaryOperatorKind;
import org.mule.extension.api.transformation.DateTransformType;

/**
 * Transforms filter expressions (OData $filter) into SQL.
 */
public class FilterExpressionToSQLVisitor implements ExpressionVisitor<SqlFragment> {

  /**
   * Maps each Olingo operator kind to its SQL text. Every entry is padded with spaces so it can be
   * concatenated straight between operand strings. A kind without an entry makes the visit methods
   * throw HTTP 501 Not Implemented.
   */
  private static final Map<BinaryOperatorKind, String> BINARY_OPERATORS = getBinaryOperators();
  /**
   * Binary kinds whose result is a predicate rather than a value. Arithmetic kinds such as ADD or
   * MUL produce plain values instead.
   */
  private static final Set<BinaryOperatorKind> COMPARISON_OPERATORS = EnumSet.of(EQ, NE, GT, GE, LT, LE);
  private static final Map<UnaryOperatorKind, String> UNARY_OPERATORS = getUnaryOperators();
  /**
   * Cached operator texts that the logical, comparison and NOT paths splice in directly.
   */
  private static final String AND_OPERATOR = BINARY_OPERATORS.get(AND);
  private static final String OR_OPERATOR = BINARY_OPERATORS.get(OR);
  private static final String NOT_OPERATOR = UNARY_OPERATORS.get(NOT);
  /**
   * Only CONTAINS, STARTSWITH and ENDSWITH are mapped. The next map holds the same three keys, so
   * passing the first lookup in visitMethodCall guarantees the second lookup is non-null.
   */
  private static final Map<MethodKind, String> METHOD_OPERATORS = getMethodOperators();
  /**
   * Builds the LIKE pattern to bind from the literal's raw value, escaping the value first so its
   * own wildcard characters match literally.
   */
  private static final Map<MethodKind, Function<Object, String>> METHOD_PARAMETER = getMethodParameter();
  /**
   * Shared, mutable parameter registry. Every bound literal adds an entry, and the key it returns
   * is what appears in the generated SQL.
   */
  private final SQLPreparedStatementBuilder sqlPreparedStatementBuilder;
  private final DelimitIdentifiers delimitIdentifiers;
  /**
   * Compared with DateTransformType string values to decide whether date and date-time literals
   * are bound as java.time objects or as their text.
   */
  private final String dateTransformType;

  /**
   * Creates a new instance
   */
  public FilterExpressionToSQLVisitor(SQLPreparedStatementBuilder sqlPreparedStatementBuilder,
                                      DelimitIdentifiers delimitIdentifiers, String dateTransformType) {
    this.sqlPreparedStatementBuilder = sqlPreparedStatementBuilder;
    this.delimitIdentifiers = delimitIdentifiers;
    this.dateTransformType = dateTransformType;

  }

  @Override
  public SqlFragment visitBinaryOperator(BinaryOperatorKind operator,
                                         SqlFragment left,
                                         SqlFragment right) throws ODataApplicationException {
    // Rejects any kind absent from BINARY_OPERATORS before building SQL, so the later lookups on
    // this path never return null.
    if (BINARY_OPERATORS.get(operator) == null) {
      throw new ODataApplicationException(operator.toString() + " not implemented",
                                          HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                          Locale.ENGLISH);
    }

    // AND and OR need predicates on both sides. asPredicate converts value operands so their true
    // and false forms exist for logical to combine.
    if (operator == AND || operator == OR) {
      return logical(operator, left.asPredicate(), right.asPredicate());
    } else if ((operator == EQ || operator == NE) && isPredicateComparedToBooleanLiteral(left, right)) {
      return predicateComparedToBooleanLiteral(operator, left, right);
    } else if ((operator == EQ || operator == NE) && ("NULL".equals(left.sql()) || "NULL".equals(right.sql()))) {
      // Compared to the null literal, eq and ne become IS NULL and IS NOT NULL, which are never NULL.
      String operand = "NULL".equals(right.sql()) ? left.sql() : right.sql();
      // EQ is passed whatever the original operator was, because the IS NULL or IS NOT NULL choice
      // is already in the text. comparison then uses the text as the true form and notTrue of it
      // as the false form.
      return comparison(EQ, "(" + operand + (operator == EQ ? " IS NULL" : " IS NOT NULL") + ")");
    } else {
      // Example: Price gt 10 gives (Price > key), with the delimited column on the left and the
      // literal's parameter key on the right. The outer parentheses keep precedence when the
      // fragment is nested.
      String sql = "(" + left.sql() + BINARY_OPERATORS.get(operator) + right.sql() + ")";

      if (COMPARISON_OPERATORS.contains(operator)) {
        return comparison(operator, sql);
      } else {
        // Arithmetic results such as (Price * 2) stay values. They only become predicates through
        // a comparison or asPredicate.
        return SqlFragment.value(sql);
      }
    }
  }

  @Override
  public SqlFragment visitUnaryOperator(UnaryOperatorKind operator,
                                        SqlFragment operand)
      throws ODataApplicationException {
    if (UNARY_OPERATORS.get(operator) == null) {
      throw new ODataApplicationException(operator.toString() + " not implemented",
                                          HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                          Locale.ENGLISH);
    }

    // NOT swaps the operand's true and false forms. So not (A and B) has a true form of A's false
    // form OR B's false form.
    if (operator == NOT) {
      SqlFragment predicate = operand.asPredicate();

      // For an exact predicate, the new SQL is the old false form itself rather than NOT prefixed
      // to the old SQL.
      if (predicate.isExact()) {
        return SqlFragment.exactPredicate(
                                          predicate.whenFalse(),
                                          predicate.whenFalse(),
                                          predicate.whenTrue());
      } else {
        return SqlFragment.predicate(
                                     NOT_OPERATOR + predicate.sql(),
                                     predicate.whenFalse(),
                                     predicate.whenTrue());
      }
    } else {
      // MINUS wraps the operand in parentheses, e.g. -(Price), so the sign applies to the whole
      // nested expression.
      return SqlFragment.value(UNARY_OPERATORS.get(operator) + "(" + operand.sql() + ")");
    }
  }

  @Override
  public SqlFragment visitMethodCall(MethodKind methodCall,
                                     List<SqlFragment> parameters)
      throws ODataApplicationException {
    // Method kinds other than contains, startswith and endswith give HTTP 501.
    if (METHOD_OPERATORS.get(methodCall) == null) {
      throw new ODataApplicationException(methodCall.toString() + " not implemented",
                                          HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                          Locale.ENGLISH);
    }

    // The second argument must already be a parameter key made by visitLiteral. The value stored
    // under that key is swapped for a LIKE pattern, so contains(Name,'ab') binds "%ab%" and
    // renders as Name LIKE <key>; a value holding %, _ or ! adds ESCAPE '!'.
    String parameterName = parameters.get(1).sql();
    // The raw value is read before it is replaced, because it is needed again below to decide on
    // the ESCAPE clause.
    Object value = this.sqlPreparedStatementBuilder.getParameterValue(parameterName);
    sqlPreparedStatementBuilder.replaceParameterValue(parameterName, METHOD_PARAMETER.get(methodCall).apply(value));

    // Example: startswith(Code,'a_b') binds a!_b% and renders Code LIKE key ESCAPE '!'.
    // startswith(Code,'ab') binds ab% with no ESCAPE.
    String sql = parameters.get(0).sql() + METHOD_OPERATORS.get(methodCall)
        + parameterName + (escapeLike(value).equals(String.valueOf(value)) ? "" : " ESCAPE '!'");

    // The false case is notTrue of the whole LIKE, so the negation covers the full comparison.
    return SqlFragment.predicate(sql, sql, notTrue(sql));
  }

  /**
   * Combines two predicates. The true form keeps the operator, while the false form uses the other
   * one, by De Morgan: A and B is false when A is false or B is false. Example: for A or B, the
   * false form is (A's false form AND B's false form).
   */
  private static SqlFragment logical(BinaryOperatorKind operator, SqlFragment left, SqlFragment right) {
    // The plain SQL form joins the operands' sql, which for exact predicates may differ from their
    // true forms.
    String sql = "(" + left.sql() + BINARY_OPERATORS.get(operator) + right.sql() + ")";
    boolean and = operator == AND;

    String whenTrue = "(" + left.whenTrue() + (and ? AND_OPERATOR : OR_OPERATOR) + right.whenTrue() + ")";
    String whenFalse = "(" + left.whenFalse() + (and ? OR_OPERATOR : AND_OPERATOR) + right.whenFalse() + ")";

    // exact predicate when either operand is exact
    return left.isExact() || right.isExact()
        ? SqlFragment.exactPredicate(sql, whenTrue, whenFalse)
        : SqlFragment.predicate(sql, whenTrue, whenFalse);
  }

  /**
   * Wraps a comparison as a predicate. For NE, the false form is NOT (a <> b) and the true form is
   * notTrue of that, so both come from one negated expression. Every other operator uses the SQL
   * as the true form and notTrue of it as the false form.
   */
  private static SqlFragment comparison(BinaryOperatorKind operator, String sql) {
    if (operator == NE) {
      return SqlFragment.predicate(sql, notTrue(NOT_OPERATOR + sql), NOT_OPERATOR + sql);
    } else {
      return SqlFragment.predicate(sql, sql, notTrue(sql));
    }
  }

  /**
   * Checks for a predicate on one side and a boolean literal on the other, in either order.
   */
  private static boolean isPredicateComparedToBooleanLiteral(SqlFragment left, SqlFragment right) {
    return (left.isPredicate() && right.isBooleanLiteral()) || (left.isBooleanLiteral() && right.isPredicate());
  }

  /*
   * Compares a predicate to a boolean literal by picking the matching branch of the predicate.
   */
  private static SqlFragment predicateComparedToBooleanLiteral(BinaryOperatorKind operator, SqlFragment left,
                                                               SqlFragment right) {
    SqlFragment predicate = left.isPredicate() ? left : right;
    boolean literal = (left.isBooleanLiteral() ? left : right).booleanLiteralValue();

    // Example: contains(Name,'a') eq false picks the predicate's false form, notTrue(Name LIKE
    // key). ne false would wrap that once more in notTrue.
    String matches = literal ? predicate.whenTrue() : predicate.whenFalse();
    String sql = operator == EQ ? matches : notTrue(matches);

    // Marked exact, so an enclosing NOT uses the false form directly instead of prefixing NOT to
    // this SQL.
    return SqlFragment.exactPredicate("(" + sql + ")", sql, notTrue(sql));
  }

  @Override
  public SqlFragment visitLambdaExpression(String lambdaFunction,
                                           String lambdaVariable,
                                           Expression expression)
      throws ODataApplicationException {
    // Lambda operators are rejected with 501, as are aliases, type literals and lambda references
    // below.
    throw new ODataApplicationException("Only primitive properties are implemented in filter expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public SqlFragment visitLiteral(Literal literal) {
    // The literal's source text is read, so a string literal still carries its surrounding quotes
    // at this point.
    String value = literal.getText();

    // quoting
    if (value != null &&
        value.length() > 1 &&
        value.startsWith("'") &&
        value.endsWith("'")) {
      // Strips one pair of enclosing quotes. The length check stops a lone ' from counting as both
      // the opening and the closing quote.
      value = value.substring(1, value.length() - 1);
    }
    // escaping
    if (value != null &&
        value.contains("''")) {
      // OData doubles quotes inside strings, so 'O''Brien' becomes O'Brien after this step and the
      // one above.
      value = value.replace("''", "'");
    }
    if (literal.getType() instanceof EdmBoolean) {
      Boolean flag = Boolean.valueOf(value);
      // Registration is deferred to the supplier, so a parameter is added only if the fragment
      // asks for its key.
      return SqlFragment.booleanLiteral(flag, () -> sqlPreparedStatementBuilder.getParameterKey(flag));
    } else if (literal.getType() instanceof EdmDate) {
      // Only the two java.time modes bind a LocalDate. Any other mode falls through and binds the
      // date as its text.
      if (dateTransformType.equals(DateTransformType.JAVA_TIME_LOCAL.getStringValue())
          || dateTransformType.equals(DateTransformType.JAVA_TIME_OFFSET.getStringValue())) {
        LocalDate date = LocalDate.parse(value, DateTimeFormatter.ISO_DATE);
        return SqlFragment.value(sqlPreparedStatementBuilder.getParameterKey(date));
      }
    } else if (literal.getType() instanceof EdmDateTimeOffset) {
      // Parsed before the mode is checked, so a malformed value throws DateTimeParseException even
      // in modes that then bind the text.
      OffsetDateTime offsetDateTime = OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME);

      if (dateTransformType.equals(DateTransformType.JAVA_TIME_LOCAL.getStringValue())) {
        // Keeps the wall-clock fields and discards the offset, with no conversion to another zone.
        LocalDateTime localDateTime = offsetDateTime.toLocalDateTime();
        return SqlFragment.value(sqlPreparedStatementBuilder.getParameterKey(localDateTime));
      } else if (dateTransformType.equals(DateTransformType.JAVA_TIME_OFFSET.getStringValue())) {
        return SqlFragment.value(sqlPreparedStatementBuilder.getParameterKey(offsetDateTime));
      }
    }

    // A literal with no type is the null literal and goes into the SQL as NULL; every other value is
    // bound as its unquoted text.
    if (literal.getType() == null) {
      // visitBinaryOperator looks for this exact text to produce IS NULL or IS NOT NULL.
      return SqlFragment.value("NULL");
    }
    return SqlFragment.value(sqlPreparedStatementBuilder.getParameterKey(value));
  }

  @Override
  public SqlFragment visitMember(Member member) throws ODataApplicationException {

    List<UriResource> resources = member.getResourcePath().getUriResourceParts();
    // Accepts only a single-segment path to a primitive property. Navigation or complex paths
    // throw 501. The column name is the EDM property name run through delimitIdentifiers.
    if (resources.size() == 1 &&
        resources.get(0) instanceof UriResourcePrimitiveProperty) {
      UriResourcePrimitiveProperty first = (UriResourcePrimitiveProperty) resources.get(0);
      return SqlFragment.value(delimitIdentifiers.delimit(first.getProperty().getName()));
    } else {
      throw new ODataApplicationException("Only primitive properties are implemented in filter expressions",
                                          HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
    }
  }

  @Override
  public SqlFragment visitAlias(String aliasName) throws ODataApplicationException {
    throw new ODataApplicationException("Only primitive properties are implemented in filter expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public SqlFragment visitTypeLiteral(EdmType type) throws ODataApplicationException {
    throw new ODataApplicationException("Only primitive properties are implemented in filter expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public SqlFragment visitLambdaReference(String variableName) throws ODataApplicationException {
    throw new ODataApplicationException("Only primitive properties are implemented in filter expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }


  @Override
  public SqlFragment visitEnum(EdmEnumType type, List<String> enumValues) {
    // Binds only the first of enumValues as a parameter. An empty list throws
    // IndexOutOfBoundsException.
    return SqlFragment.value(sqlPreparedStatementBuilder.getParameterKey(enumValues.get(0)));
  }

  @Override
  public SqlFragment visitBinaryOperator(BinaryOperatorKind operator, SqlFragment left, List<SqlFragment> right)
      throws ODataApplicationException {
    if (BINARY_OPERATORS.get(operator) == null) {
      throw new ODataApplicationException(operator.toString() + " not implemented",
                                          HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                          Locale.ENGLISH);
    }
    // Example: Status in ('A','B') renders Status IN (k1,k2), each element being the fragment
    // already produced for it. Unlike the two-operand form, there are no outer parentheses.
    String sql = left.sql() + BINARY_OPERATORS.get(operator) + "("
        + right.stream().map(SqlFragment::sql).collect(Collectors.joining(",")) + ")";
    // Always a non-exact predicate: the true form is the IN test, and the false form is notTrue of
    // it.
    return SqlFragment.predicate(sql, sql, SqlFragment.notTrue(sql));
  }


  private static Map<BinaryOperatorKind, String> getBinaryOperators() {
    Map<BinaryOperatorKind, String> binaryOperators = new EnumMap<>(BinaryOperatorKind.class);
    binaryOperators.put(ADD, " + ");
    binaryOperators.put(AND, " AND ");
    binaryOperators.put(DIV, " / ");
    binaryOperators.put(EQ, " = ");
    binaryOperators.put(GE, " >= ");
    binaryOperators.put(GT, " > ");
    binaryOperators.put(LE, " <= ");
    binaryOperators.put(LT, " < ");
    binaryOperators.put(MOD, " % ");
    binaryOperators.put(MUL, " * ");
    binaryOperators.put(NE, " <> ");
    binaryOperators.put(OR, " OR ");
    binaryOperators.put(SUB, " - ");
    // IN is mapped so that the list form of visitBinaryOperator passes its lookup check.
    binaryOperators.put(IN, " IN ");
    return binaryOperators;
  }

  private static Map<UnaryOperatorKind, String> getUnaryOperators() {
    Map<UnaryOperatorKind, String> unaryOperators = new EnumMap<>(UnaryOperatorKind.class);
    unaryOperators.put(NOT, "NOT ");
    unaryOperators.put(MINUS, "-");
    return unaryOperators;
  }

  private static Map<MethodKind, String> getMethodOperators() {
    Map<MethodKind, String> methodOperators = new EnumMap<>(MethodKind.class);
    methodOperators.put(CONTAINS, " LIKE ");
    methodOperators.put(STARTSWITH, " LIKE ");
    methodOperators.put(ENDSWITH, " LIKE ");
    return methodOperators;
  }

  private static Map<MethodKind, Function<Object, String>> getMethodParameter() {
    Map<MethodKind, Function<Object, String>> methodParameter = new EnumMap<>(MethodKind.class);
    methodParameter.put(CONTAINS, value -> "%" + escapeLike(value) + "%");
    methodParameter.put(STARTSWITH, value -> escapeLike(value) + "%");
    methodParameter.put(ENDSWITH, value -> "%" + escapeLike(value));
    return methodParameter;
  }

  private static String escapeLike(Object value) {
    // The ! escape character is doubled first; doing it later would double the ! just added before
    // % and _. Example: 5%_! becomes 5!%!_!!.
    return String.valueOf(value).replace("!", "!!").replace("%", "!%").replace("_", "!_");
  }

}
