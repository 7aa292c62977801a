package org.mule.runtime.api.el;

/** Stand-in for the host's compiled expression: a script compiled once and evaluated many times. */
public interface CompiledExpression {

  String expression();
}
