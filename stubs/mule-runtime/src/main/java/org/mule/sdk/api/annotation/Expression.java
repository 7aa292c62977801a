package org.mule.sdk.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host SDK's annotation of the same name: whether a parameter takes expressions. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Expression {
  org.mule.sdk.api.meta.ExpressionSupport value() default org.mule.sdk.api.meta.ExpressionSupport.SUPPORTED;
}
