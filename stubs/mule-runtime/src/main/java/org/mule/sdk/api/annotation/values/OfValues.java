package org.mule.sdk.api.annotation.values;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host SDK's annotation of the same name: the value provider of a parameter. */
@Retention(RetentionPolicy.RUNTIME)
public @interface OfValues {
  Class<?> value();
  boolean open() default true;
}
