/*
 * Renders an Olingo filter expression tree back into OData filter text. Olingo visits children
 * before their parent, so each visit method receives already rendered operands as VisitorContext
 * values and returns a new one holding the text and the priority of its outermost construct.
 * Priorities come from static tables in which a lower number binds tighter, and literals and
 * properties carry 0. A parent compares its own priority with each child's to decide whether to
 * add parentheses. Anything missing from the tables, and every non-primitive construct, is
 * rejected with a 501 ODataApplicationException.
 */
package org.mule.extension.internal.processors;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
 * Visitor implementation to convert a filter expression into an OData filter string.
 *
 */
public class FilterExpressionToODataVisitor implements ExpressionVisitor<FilterExpressionToODataVisitor.VisitorContext> {

  /**
   * The tables are built once, in declaration order. A kind missing from a priority table is how
   * the visit methods detect an unsupported operator. UNARY_OPERATORS has the same two keys as
   * UNARY_OPERATORS_PRIORITY, so a unary kind that passes the priority check always has a text.
   */
  private static final Map<BinaryOperatorKind, Integer> BINARY_OPERATORS_PRIORITY = getBinaryOperatorsPriority();
  private static final Map<UnaryOperatorKind, Integer> UNARY_OPERATORS_PRIORITY = getUnaryOperatorsPriority();
  private static final Map<MethodKind, Integer> METHOD_OPERATORS_PRIORITY = getMethodOperatorsPriority();
  private static final Map<UnaryOperatorKind, String> UNARY_OPERATORS = getUnaryOperators();

  @Override
  public VisitorContext visitBinaryOperator(BinaryOperatorKind operator, VisitorContext left, VisitorContext right)
      throws ODataApplicationException {
    // A null priority means the kind is not listed in getBinaryOperatorsPriority, and the visit
    // fails with 501 instead of emitting unknown syntax.
    final Integer operatorPriority = BINARY_OPERATORS_PRIORITY.get(operator);
    if (operatorPriority == null) {
      throw new ODataApplicationException(operator.toString() + " not implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                          Locale.ENGLISH);
    }

    // Only a child with a strictly higher priority gets parentheses. For example, left "a or b"
    // (9) under and (8) gives "(a or b) and c". When priorities are equal, only the right side is
    // parenthesized.
    final String leftValue = left.getPriority() > operatorPriority ? addParenthesis(left.getValue()) : left.getValue();
    // Wrapping an equal-priority right child keeps left-grouped chains correct. a sub (b sub c)
    // has right priority 5 >= 5 and keeps its parentheses, while (a sub b) sub c has left 5 > 5
    // false and renders as a sub b sub c. A tighter child stays bare: mul (4) under add (5)
    // renders as a add b mul c.
    final String rightValue = right.getPriority() >= operatorPriority ? addParenthesis(right.getValue()) : right.getValue();
    // The result carries this operator's priority so the next parent can decide whether to wrap
    // it.
    return new VisitorContext(leftValue + surroundWithSpaces(operator.toString()) + rightValue, operatorPriority);
  }

  @Override
  public VisitorContext visitUnaryOperator(UnaryOperatorKind operator, VisitorContext operand) throws ODataApplicationException {
    final Integer operatorPriority = UNARY_OPERATORS_PRIORITY.get(operator);
    if (operatorPriority == null) {
      throw new ODataApplicationException(operator.toString() + " not implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                          Locale.ENGLISH);
    }

    // Unary priority is 3, so operands of any binary operator (4 to 9) are wrapped: not applied to
    // a eq b gives not (a eq b). Literals, properties, method calls (2) and nested unary operators
    // (3) stay bare, as in -5.
    final String value = operatorPriority < operand.getPriority() ? addParenthesis(operand.getValue()) : operand.getValue();
    // NOT's text ends with a space and MINUS is a bare sign, so the operand follows directly.
    return new VisitorContext(UNARY_OPERATORS.get(operator) + value, operatorPriority);
  }

  @Override
  public VisitorContext visitMethodCall(MethodKind methodCall, List<VisitorContext> parameters) throws ODataApplicationException {
    // Only the three string-matching methods are accepted. Exactly the first two parameters are
    // rendered, joined by a comma with no space. A call with fewer than two parameters fails with
    // IndexOutOfBoundsException instead of the 501 error.
    if (METHOD_OPERATORS_PRIORITY.get(methodCall) == null) {
      throw new ODataApplicationException(methodCall.toString() + " not implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                          Locale.ENGLISH);
    }
    return new VisitorContext((methodCall.toString()
        + addParenthesis(parameters.get(0).getValue() + "," + parameters.get(1).getValue())), METHOD_OPERATORS_PRIORITY
            .get(methodCall));
  }

  /**
   * Lambdas, aliases, type literals, lambda references and enums are all rejected with the same
   * 501 error.
   */
  @Override
  public VisitorContext visitLambdaExpression(String lambdaFunction, String lambdaVariable, Expression expression)
      throws ODataApplicationException {
    throw new ODataApplicationException("Only primitive properties are implemented in internal filter expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public VisitorContext visitLiteral(Literal literal) {
    // Priority 0 means a literal is never wrapped by any parent.
    return new VisitorContext(literal.getText(), 0);
  }

  @Override
  public VisitorContext visitMember(Member member) throws ODataApplicationException {
    // Only a path of exactly one primitive-property segment is accepted, and it renders as the
    // bare property name. Multi-segment paths and non-primitive segments fail with 501.
    final List<UriResource> resources = member.getResourcePath().getUriResourceParts();
    if (resources.size() == 1 && resources.get(0) instanceof UriResourcePrimitiveProperty) {
      final UriResourcePrimitiveProperty first = (UriResourcePrimitiveProperty) resources.get(0);
      return new VisitorContext(first.getProperty().getName(), 0);
    }

    throw new ODataApplicationException("Only primitive properties are implemented in internal filter expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public VisitorContext visitAlias(String aliasName) throws ODataApplicationException {
    throw new ODataApplicationException("Only primitive properties are implemented in internal filter expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public VisitorContext visitTypeLiteral(EdmType type) throws ODataApplicationException {
    throw new ODataApplicationException("Only primitive properties are implemented in internal filter expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public VisitorContext visitLambdaReference(String variableName) throws ODataApplicationException {
    throw new ODataApplicationException("Only primitive properties are implemented in internal filter expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public VisitorContext visitEnum(EdmEnumType type, List<String> enumValues) throws ODataApplicationException {
    throw new ODataApplicationException("Only primitive properties are implemented in internal filter expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public VisitorContext visitBinaryOperator(final BinaryOperatorKind operator, final VisitorContext left,
                                            final List<VisitorContext> right)
      throws ODataApplicationException {
    // This overload handles operators with a list on the right, such as IN. The list values are
    // joined with commas inside one pair of parentheses, and neither side is wrapped by priority.
    // The result carries the operator's table priority, 7 for IN.
    final Integer operatorPriority = BINARY_OPERATORS_PRIORITY.get(operator);
    if (operatorPriority == null) {
      throw new ODataApplicationException(operator.toString() + " not implemented", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                          Locale.ENGLISH);
    }
    return new VisitorContext(
                              left.getValue() + surroundWithSpaces(operator.toString()) + "("
                                  + right.stream()
                                      .map(VisitorContext::getValue)
                                      .collect(Collectors.joining(","))
                                  + ")", operatorPriority);
  }

  /**
   * Lower numbers bind tighter: multiplicative 4, additive 5, relational 6, equality 7, and 8, or
   * 9. Unary operators (3) and methods (2) bind tighter than all of them.
   */
  private static Map<BinaryOperatorKind, Integer> getBinaryOperatorsPriority() {
    final Map<BinaryOperatorKind, Integer> binaryOperators = new EnumMap<>(BinaryOperatorKind.class);
    binaryOperators.put(BinaryOperatorKind.OR, 9);
    binaryOperators.put(BinaryOperatorKind.AND, 8);
    binaryOperators.put(BinaryOperatorKind.EQ, 7);
    binaryOperators.put(BinaryOperatorKind.NE, 7);
    binaryOperators.put(BinaryOperatorKind.GE, 6);
    binaryOperators.put(BinaryOperatorKind.GT, 6);
    binaryOperators.put(BinaryOperatorKind.LE, 6);
    binaryOperators.put(BinaryOperatorKind.LT, 6);
    binaryOperators.put(BinaryOperatorKind.ADD, 5);
    binaryOperators.put(BinaryOperatorKind.SUB, 5);
    binaryOperators.put(BinaryOperatorKind.DIV, 4);
    binaryOperators.put(BinaryOperatorKind.MOD, 4);
    binaryOperators.put(BinaryOperatorKind.MUL, 4);
    // At 7, IN binds like eq and ne, so an IN under not is parenthesized, while an IN under
    // and or or is emitted without parentheses.
    binaryOperators.put(BinaryOperatorKind.IN, 7);
    return binaryOperators;
  }

  private static Map<UnaryOperatorKind, Integer> getUnaryOperatorsPriority() {
    final Map<UnaryOperatorKind, Integer> unaryOperators = new EnumMap<>(UnaryOperatorKind.class);
    unaryOperators.put(UnaryOperatorKind.NOT, 3);
    unaryOperators.put(UnaryOperatorKind.MINUS, 3);
    return unaryOperators;
  }

  private static Map<MethodKind, Integer> getMethodOperatorsPriority() {
    final Map<MethodKind, Integer> methodOperators = new EnumMap<>(MethodKind.class);
    methodOperators.put(MethodKind.CONTAINS, 2);
    methodOperators.put(MethodKind.STARTSWITH, 2);
    methodOperators.put(MethodKind.ENDSWITH, 2);
    return methodOperators;
  }


  /**
   * VisitorContext holds the result of one visit. Its constructor and getPriority are private, so
   * only the enclosing visitor creates contexts and reads priorities, while callers read just the
   * text.
   */
  public class VisitorContext {

    private String value;
    private int priority;

    private VisitorContext(String value, int priority) {
      this.value = value;
      this.priority = priority;
    }

    public String getValue() {
      return value;
    }

    private int getPriority() {
      return priority;
    }
  }

  private String addParenthesis(String value) {
    return "(" + value + ")";
  }

  private String surroundWithSpaces(String value) {
    return " " + value + " ";
  }

  /**
   * These texts are written directly before the operand. The keys match getUnaryOperatorsPriority
   * one for one.
   */
  private static Map<UnaryOperatorKind, String> getUnaryOperators() {
    final Map<UnaryOperatorKind, String> unaryOperators = new EnumMap<>(UnaryOperatorKind.class);
    unaryOperators.put(UnaryOperatorKind.NOT, "not ");
    unaryOperators.put(UnaryOperatorKind.MINUS, "-");
    return unaryOperators;
  }

}
