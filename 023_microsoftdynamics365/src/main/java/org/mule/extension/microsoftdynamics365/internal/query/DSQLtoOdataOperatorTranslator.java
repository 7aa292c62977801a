/*
 * Maps each DataSense query comparison to its OData operator, and DynamicsQueryTranslator hands
 * out an instance from operatorTranslator(). Every operator is padded with a space on each side,
 * so it can be appended directly between a field name and a value.
 */
package org.mule.extension.microsoftdynamics365.internal.query;

import org.mule.runtime.extension.api.dsql.OperatorTranslator;

public class DSQLtoOdataOperatorTranslator implements OperatorTranslator {

  /**
   * Matches the LIKE constant in DynamicsQueryTranslator, which detects this text and writes a
   * contains(...) call instead of a plain comparison.
   */
  public static final String LIKE = " like ";
  public static final String GREATER_OR_EQUALS = " ge ";
  public static final String NOT_EQUALS = " ne ";
  public static final String EQUALS = " eq ";
  public static final String LESS_OR_EQUALS = " le ";
  public static final String GREATER = " gt ";
  public static final String LESS = " lt ";

  @Override
  public String lessOperator() {
    return LESS;
  }

  @Override
  public String greaterOperator() {
    return GREATER;
  }

  @Override
  public String lessOrEqualsOperator() {
    return LESS_OR_EQUALS;
  }

  @Override
  public String equalsOperator() {
    return EQUALS;
  }

  @Override
  public String notEqualsOperator() {
    return NOT_EQUALS;
  }

  @Override
  public String greaterOrEqualsOperator() {
    return GREATER_OR_EQUALS;
  }

  @Override
  public String likeOperator() {
    return LIKE;
  }
}
