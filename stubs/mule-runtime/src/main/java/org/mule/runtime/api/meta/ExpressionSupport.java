package org.mule.runtime.api.meta;

/** Stand-in: whether a parameter takes expressions. */
public enum ExpressionSupport {
  SUPPORTED, NOT_SUPPORTED, REQUIRED
}
