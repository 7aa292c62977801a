package org.mule.runtime.extension.api.dsql;

/** Stand-in: how a connector writes the comparison operators of a DataSense query. */
public interface OperatorTranslator {

  String lessOperator();

  String greaterOperator();

  String lessOrEqualsOperator();

  String equalsOperator();

  String notEqualsOperator();

  String greaterOrEqualsOperator();

  String likeOperator();
}
