package org.mule.runtime.extension.api.dsql;

/** Stand-in for the host's DataSense query translator: turns a DSQL query into the connector's native query. */
public interface QueryTranslator {

  /**
   * Each translate method and getTranslation has a default here that throws
   * UnsupportedOperationException, unlike the host's interface, where they are abstract, so an
   * implementor that leaves one out compiles against this stub alone.
   */
  default void translateFields(java.util.List<Field> fields) {
    throw new UnsupportedOperationException("translateFields");
  }

  default void translateTypes(EntityType type) {
    throw new UnsupportedOperationException("translateTypes");
  }

  default void translateOrderByFields(java.util.List<Field> fields, Direction direction) {
    throw new UnsupportedOperationException("translateOrderByFields");
  }

  default void translateAnd() {
    throw new UnsupportedOperationException("translateAnd");
  }

  default void translateOR() {
    throw new UnsupportedOperationException("translateOR");
  }

  default void translateComparison(String operator, Field field, Value<?> value) {
    throw new UnsupportedOperationException("translateComparison");
  }

  default void translateBeginExpression() {
    throw new UnsupportedOperationException("translateBeginExpression");
  }

  default void translateInitPrecedence() {
    throw new UnsupportedOperationException("translateInitPrecedence");
  }

  default void translateEndPrecedence() {
    throw new UnsupportedOperationException("translateEndPrecedence");
  }

  default void translateLimit(int rowCount) {
    throw new UnsupportedOperationException("translateLimit");
  }

  default void translateOffset(int offset) {
    throw new UnsupportedOperationException("translateOffset");
  }

  default String getTranslation() {
    throw new UnsupportedOperationException("getTranslation");
  }

  /** The host's default: the plain operators. */
  default OperatorTranslator operatorTranslator() {
    return new OperatorTranslator() {

      public String lessOperator() {
        return "<";
      }

      public String greaterOperator() {
        return ">";
      }

      public String lessOrEqualsOperator() {
        return "<=";
      }

      public String equalsOperator() {
        return "=";
      }

      public String notEqualsOperator() {
        return "!=";
      }

      public String greaterOrEqualsOperator() {
        return ">=";
      }

      public String likeOperator() {
        return "LIKE";
      }
    };
  }
}
