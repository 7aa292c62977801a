package org.mule.runtime.core.api.el;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;

/** Stand-in: evaluates the host's expressions against bindings. */
public interface ExpressionManager {

  TypedValue evaluate(String expression, DataType expectedOutputType, BindingContext context);

  TypedValue evaluate(String expression, BindingContext context);
}
