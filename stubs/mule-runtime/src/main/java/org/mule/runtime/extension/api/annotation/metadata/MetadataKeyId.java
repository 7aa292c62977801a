package org.mule.runtime.extension.api.annotation.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host's annotation of the same name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface MetadataKeyId {
  Class<?> value() default Object.class;
}
