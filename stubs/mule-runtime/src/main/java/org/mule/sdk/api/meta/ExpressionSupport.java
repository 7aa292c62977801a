package org.mule.sdk.api.meta;

/** Stand-in for the host SDK's enum: whether a parameter takes expressions. */
public enum ExpressionSupport {
  SUPPORTED, NOT_SUPPORTED, REQUIRED
}
