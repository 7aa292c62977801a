package org.mule.runtime.core.api.el;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.CompiledExpression;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;

/** Stand-in: evaluates the host's expressions against bindings. */
public interface ExpressionManager {

  TypedValue evaluate(String expression, DataType expectedOutputType, BindingContext context);

  TypedValue evaluate(String expression, BindingContext context);

  /** Evaluates an expression that needs no bindings. */
  default TypedValue evaluate(String expression) {
    return evaluate(expression, BindingContext.builder().build());
  }

  /** Compiles an expression once, to be evaluated in sessions. */
  default CompiledExpression compile(String expression, BindingContext context) {
    return () -> expression;
  }

  /** A session whose compiled expressions are evaluated against the given bindings. */
  default ExpressionManagerSession openSession(BindingContext context) {
    ExpressionManager manager = this;
    return new ExpressionManagerSession() {

      public TypedValue<?> evaluate(CompiledExpression expression) {
        return manager.evaluate(expression.expression(), context);
      }

      public void close() {}
    };
  }
}
