package org.mule.runtime.extension.api.annotation.error;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host's annotation of the same name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ErrorTypes {
  Class<? extends org.mule.runtime.extension.api.error.ErrorTypeDefinition> value();
}
