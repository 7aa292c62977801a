package org.mule.runtime.core.api.el;

import org.mule.runtime.api.el.CompiledExpression;
import org.mule.runtime.api.metadata.TypedValue;

/** Stand-in for the host's expression session: compiled expressions evaluated against the session's bindings. */
public interface ExpressionManagerSession extends AutoCloseable {

  TypedValue<?> evaluate(CompiledExpression expression);

  @Override
  void close();
}
