/*
 * Converts a parsed OData $orderby expression into the SQL text for one sort key. Olingo calls
 * visitMember for a property reference, and the result is the property segment run through
 * DelimitIdentifiers. Every other expression kind, including literals, operators, method calls and
 * enums, throws an ODataApplicationException with HTTP 501. No parameters are bound, so the output
 * is a plain identifier string.
 */
package org.mule.extension.internal.transformation;

import java.util.List;
import java.util.Locale;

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
 * Transforms order by expressions (OData $orderby) into SQL.
 */
public class OrderByExpressionVisitor implements ExpressionVisitor<String> {

  /**
   * Supplies the identifier quoting applied to the property name in visitMember.
   */
  private final DelimitIdentifiers delimitIdentifiers;

  /**
   * Creates a new instance
   */
  public OrderByExpressionVisitor(DelimitIdentifiers delimitIdentifiers) {
    this.delimitIdentifiers = delimitIdentifiers;
  }

  @Override
  public String visitBinaryOperator(BinaryOperatorKind operator, String left, String right) throws ODataApplicationException {
    // Expressions such as Price add 1 are rejected; only bare properties can serve as sort keys
    // here.
    throw new ODataApplicationException("Only primitive properties are implemented in orderby expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public String visitUnaryOperator(UnaryOperatorKind operator, String operand) throws ODataApplicationException {
    // Unary forms such as -Price are rejected the same way.
    throw new ODataApplicationException("Only primitive properties are implemented in orderby expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public String visitMethodCall(MethodKind methodCall, List<String> parameters) throws ODataApplicationException {
    // Method calls such as tolower(Name) are not accepted as sort keys either.
    throw new ODataApplicationException("Only primitive properties are implemented in orderby expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public String visitLambdaExpression(String lambdaFunction, String lambdaVariable, Expression expression)
      throws ODataApplicationException {
    throw new ODataApplicationException("Only primitive properties are implemented in orderby expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public String visitLiteral(Literal literal) throws ODataApplicationException {
    // Literals are rejected too, so ordering by a constant fails with 501 instead of producing
    // SQL.
    throw new ODataApplicationException("Only primitive properties are implemented in orderby expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public String visitMember(Member member) throws ODataApplicationException {
    // Only the first resource segment is examined. An empty path throws IndexOutOfBoundsException
    // rather than ODataApplicationException.
    UriResource uriResource = member.getResourcePath().getUriResourceParts().get(0);
    if (uriResource instanceof UriResourcePrimitiveProperty) {
      // Delimits the segment's text rather than the EDM property name used by the filter visitor.
      // Any later segments are not read.
      return delimitIdentifiers.delimit(uriResource.getSegmentValue());
    } else {
      throw new ODataApplicationException("Only primitive properties are implemented in orderby expressions",
                                          HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
    }
  }


  @Override
  public String visitAlias(String aliasName) throws ODataApplicationException {
    throw new ODataApplicationException("Only primitive properties are implemented in orderby expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public String visitTypeLiteral(EdmType type) throws ODataApplicationException {
    throw new ODataApplicationException("Only primitive properties are implemented in orderby expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public String visitLambdaReference(String variableName) throws ODataApplicationException {
    throw new ODataApplicationException("Only primitive properties are implemented in orderby expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public String visitEnum(EdmEnumType type, List<String> enumValues) throws ODataApplicationException {
    // Enum values are rejected like the other literals.
    throw new ODataApplicationException("Only primitive properties are implemented in orderby expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

  @Override
  public String visitBinaryOperator(BinaryOperatorKind operator, String left, List<String> right)
      throws ODataApplicationException {
    // The list form of a binary operator, as used by in, is rejected as well.
    throw new ODataApplicationException("Only primitive properties are implemented in orderby expressions",
                                        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
  }

}
