/*
 * Turns a parsed OData filter expression into SQL WHERE text by visiting the tree bottom up, with
 * each visit method returning a fragment that its parent combines. Literal and enum values go into
 * the shared SQLPreparedStatementBuilder, which returns a key that appears in the SQL while the
 * value stays a bound parameter. Property names pass through DelimitIdentifiers. visitMethodCall
 * relies on the literal having been visited first: it reads the stored value back by key, rewrites
 * it as a LIKE pattern and stores the pattern under the same key. Unsupported operators, methods
 * and expression kinds raise ODataApplicationException with status 501.
 */
package org.mule.extension.internal.transformation;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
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

/**
 * Transforms QueryOption filter into a WHERE clause and add literals as query parameters
 */
public class FilterExpressionVisitor implements ExpressionVisitor<String> {

  /**
   * Maps each supported binary operator to its SQL text, with spaces on both sides. Both
   * visitBinaryOperator overloads reject any kind missing from this map.
   */
  private static final Map<BinaryOperatorKind, String> BINARY_OPERATORS = getBinaryOperators();

  private static final Map<UnaryOperatorKind, String> UNARY_OPERATORS = getUnaryOperators();

  private static final Map<MethodKind, String> METHOD_OPERATORS = getMethodOperators();

  /**
   * Turns the stored literal value into a LIKE pattern. The value is escaped with ! first, so any
   * % or _ it already holds is matched literally rather than as a wildcard.
   */
  private static final Map<MethodKind, Function<Object, String>> METHOD_PARAMETER = getMethodParameter();

  /**
   * The same builder must serve the whole tree, because keys handed out in visitLiteral and
   * visitEnum are looked up again in visitMethodCall.
   */
  private final SQLPreparedStatementBuilder sqlPreparedStatementBuilder;

  private final DelimitIdentifiers delimitIdentifiers;

  public FilterExpressionVisitor(SQLPreparedStatementBuilder sqlPreparedStatementBuilder,
                                 DelimitIdentifiers delimitIdentifiers) {
    this.sqlPreparedStatementBuilder = sqlPreparedStatementBuilder;
    this.delimitIdentifiers = delimitIdentifiers;
  }

  @Override
  public String visitBinaryOperator(BinaryOperatorKind operator, String left, String right) throws ODataApplicationException {
    if (BINARY_OPERATORS.get(operator) == null) {
      throw new ODataApplicationException(operator.toString() + "not implemented",
                                          HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                          Locale.ENGLISH);
    }
    // SQL "= NULL" is never true, so comparing against the NULL that visitLiteral returns for the
    // null literal becomes IS NULL or IS NOT NULL. For example, EQ with left "X" and right "NULL"
    // gives "(X IS NULL)".
    if ((operator == BinaryOperatorKind.EQ || operator == BinaryOperatorKind.NE)
        && ("NULL".equals(left) || "NULL".equals(right))) {
      // Takes whichever side is not NULL. If both sides are NULL, the left side is used, giving
      // "NULL IS NULL".
      String operand = "NULL".equals(right) ? left : right;
      return "(" + operand + (operator == BinaryOperatorKind.EQ ? " IS NULL" : " IS NOT NULL") + ")";
    }
    // The outer parentheses keep the grouping of the tree, so an OR nested under an AND yields
    // "((a OR b) AND c)" and not a flat string.
    return "(" + left + BINARY_OPERATORS.get(operator) + right + ")";
  }

  @Override
  public String visitUnaryOperator(UnaryOperatorKind operator, String operand) throws ODataApplicationException {
    if (UNARY_OPERATORS.get(operator) == null) {
      throw new ODataApplicationException(operator.toString() + "not implemented",
                                          HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                          Locale.ENGLISH);
    }
    // The operand is parenthesised, so a minus before a negative operand cannot form "--", an SQL
    // line comment.
    return UNARY_OPERATORS.get(operator) + "(" + operand + ")";
  }

  @Override
  public String visitMethodCall(MethodKind methodCall, List<String> parameters) throws ODataApplicationException {
    if (METHOD_OPERATORS.get(methodCall) == null) {
      throw new ODataApplicationException(methodCall.toString() + "not implemented",
                                          HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                          Locale.ENGLISH);
    }

    // Index 0 is the SQL for the property and index 1 is the parameter key from visitLiteral. A
    // call with fewer than two parameters throws IndexOutOfBoundsException.
    String parameterName = parameters.get(1);
    String method = METHOD_OPERATORS.get(methodCall);

    Object value = sqlPreparedStatementBuilder.getParameterValue(parameterName);
    // Every key in METHOD_OPERATORS needs a matching entry in METHOD_PARAMETER, or this lookup
    // returns null and the call fails. For example, contains(Name,'ab') stores "%ab%" under the
    // same key and yields "Name LIKE key"; a value holding %, _ or ! adds ESCAPE '!'.
    String transformedValue = METHOD_PARAMETER.get(methodCall)
        .apply(value);
    // The SQL text keeps the key while the bound value becomes the pattern, so the pattern is
    // never spliced into the SQL.
    sqlPreparedStatementBuilder.replaceParameterValue(parameterName, transformedValue);

    // Compares the escaped value with its plain string form to decide whether to add the clause.
    // For example, "5%" escapes to "5!%", which differs, so ESCAPE '!' is appended; "ab" is
    // unchanged, so nothing is added.
    return parameters.get(0) + method + parameters.get(1)
        + (escapeLike(value).equals(String.valueOf(value)) ? "" : " ESCAPE '!'");
  }

  @Override
  public String visitLambdaExpression(String lambdaFunction, String lambdaVariable, Expression expression)
      throws ODataApplicationException {
    // any/all lambda filters are not translated.
    throw new ODataApplicationException("Only primitive properties are implemented in filter expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                        Locale.ENGLISH);
  }

  @Override
  public String visitLiteral(Literal literal) {
    String value = literal.getText();
    // Removes the quotes around a string literal. The length check leaves a lone "'" as it is.
    if (value != null && value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
      value = value.substring(1, value.length() - 1);
    }
    // Undoes OData quote doubling. For example, the text 'O''Neil' becomes O''Neil after stripping
    // and then O'Neil here.
    if (value != null && value.contains("''")) {
      value = value.replace("''", "'");
    }
    // A literal without a type is the null literal and goes into the SQL as NULL. Otherwise the
    // returned key, not the value, appears in the SQL.
    if (literal.getType() == null) {
      return "NULL";
    }
    // Registers the unquoted value and returns its key to the parent visitor, so the SQL text
    // contains only the key.
    return sqlPreparedStatementBuilder.getParameterKey(value);
  }

  @Override
  public String visitMember(Member member) throws ODataApplicationException {
    final List<UriResource> resources = member.getResourcePath()
        .getUriResourceParts();
    // Accepts only a path of exactly one primitive property. Navigation paths and complex-typed
    // members fall through to the exception.
    if (resources.size() == 1 && resources.get(0) instanceof UriResourcePrimitiveProperty) {
      UriResourcePrimitiveProperty first = (UriResourcePrimitiveProperty) resources.get(0);

      return delimitIdentifiers.delimit(first.getProperty()
          .getName());

    }
    throw new ODataApplicationException("Only primitive properties are implemented in filter expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                        Locale.ENGLISH);
  }

  @Override
  public String visitAlias(String aliasName) throws ODataApplicationException {
    throw new ODataApplicationException("Only primitive properties are implemented in filter expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                        Locale.ENGLISH);
  }

  @Override
  public String visitTypeLiteral(EdmType type) throws ODataApplicationException {
    throw new ODataApplicationException("Only primitive properties are implemented in filter expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                        Locale.ENGLISH);
  }

  @Override
  public String visitLambdaReference(String variableName) throws ODataApplicationException {
    throw new ODataApplicationException("Only primitive properties are implemented in filter expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                        Locale.ENGLISH);
  }

  @Override
  public String visitEnum(EdmEnumType type, List<String> enumValues) {
    // Only the first of enumValues is registered as a parameter; any further values in the list
    // are not used.
    return sqlPreparedStatementBuilder.getParameterKey(enumValues.get(0));
  }

  @Override
  public String visitBinaryOperator(BinaryOperatorKind operator, String left, List<String> right)
      throws ODataApplicationException {
    if (BINARY_OPERATORS.get(operator) == null) {
      throw new ODataApplicationException(operator.toString() + "not implemented",
                                          HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                          Locale.ENGLISH);
    }
    // Handles the list form of IN. The keys on the right are joined with commas inside one pair of
    // parentheses, so left "X" with right [k1, k2] gives "X IN (k1,k2)". This overload does no
    // NULL rewriting.
    return left + BINARY_OPERATORS.get(operator) + "(" + right.stream().collect(Collectors.joining(",")) + ")";
  }

  private static Map<BinaryOperatorKind, String> getBinaryOperators() {
    Map<BinaryOperatorKind, String> binaryOperators = new HashMap<>();
    binaryOperators.put(BinaryOperatorKind.ADD, " + ");
    binaryOperators.put(BinaryOperatorKind.AND, " AND ");
    binaryOperators.put(BinaryOperatorKind.DIV, " / ");
    binaryOperators.put(BinaryOperatorKind.EQ, " = ");
    binaryOperators.put(BinaryOperatorKind.GE, " >= ");
    binaryOperators.put(BinaryOperatorKind.GT, " > ");
    binaryOperators.put(BinaryOperatorKind.LE, " <= ");
    binaryOperators.put(BinaryOperatorKind.LT, " < ");
    binaryOperators.put(BinaryOperatorKind.MOD, " % ");
    binaryOperators.put(BinaryOperatorKind.MUL, " * ");
    binaryOperators.put(BinaryOperatorKind.NE, " <> ");
    binaryOperators.put(BinaryOperatorKind.OR, " OR ");
    binaryOperators.put(BinaryOperatorKind.SUB, " - ");
    binaryOperators.put(BinaryOperatorKind.IN, " IN ");
    return binaryOperators;
  }

  private static Map<UnaryOperatorKind, String> getUnaryOperators() {
    Map<UnaryOperatorKind, String> unaryOperators = new HashMap<>();
    // NOT carries a trailing space and MINUS does not. With the parenthesised operand, they
    // produce "NOT (x)" and "-(x)".
    unaryOperators.put(UnaryOperatorKind.NOT, "NOT ");
    unaryOperators.put(UnaryOperatorKind.MINUS, "-");
    return unaryOperators;
  }

  private static Map<MethodKind, String> getMethodOperators() {
    Map<MethodKind, String> methodOperators = new HashMap<>();
    // All three methods map to LIKE. They differ only in where METHOD_PARAMETER puts the %
    // wildcards.
    methodOperators.put(MethodKind.CONTAINS, " LIKE ");
    methodOperators.put(MethodKind.STARTSWITH, " LIKE ");
    methodOperators.put(MethodKind.ENDSWITH, " LIKE ");
    return methodOperators;
  }

  private static Map<MethodKind, Function<Object, String>> getMethodParameter() {
    Map<MethodKind, Function<Object, String>> methodParameter = new HashMap<>();
    methodParameter.put(MethodKind.CONTAINS, (Function<Object, String>) value -> "%" + escapeLike(value) + "%");
    methodParameter.put(MethodKind.STARTSWITH, (Function<Object, String>) value -> escapeLike(value) + "%");
    methodParameter.put(MethodKind.ENDSWITH, (Function<Object, String>) value -> "%" + escapeLike(value));
    return methodParameter;
  }

  private static String escapeLike(Object value) {
    // ! is doubled first. Otherwise the ! inserted before % and _ would be doubled again. For
    // example, "a_b!" becomes "a_b!!" and then "a!_b!!".
    return String.valueOf(value).replace("!", "!!").replace("%", "!%").replace("_", "!_");
  }
}
