package org.mule.runtime.extension.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host's annotation of the same name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Extension {
  String name();
  String vendor() default "";
  org.mule.runtime.api.meta.Category category() default org.mule.runtime.api.meta.Category.COMMUNITY;
  String description() default "";
}
