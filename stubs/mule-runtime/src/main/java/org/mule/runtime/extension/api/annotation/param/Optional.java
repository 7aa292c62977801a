package org.mule.runtime.extension.api.annotation.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host's annotation of the same name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Optional {
  /** The default of {@link #defaultValue()}: no default value (an explicit "" is a default value). */
  String NULL = "####NULL####";

  String defaultValue() default NULL;
}
