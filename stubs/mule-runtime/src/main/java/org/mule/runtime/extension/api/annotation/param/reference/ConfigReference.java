package org.mule.runtime.extension.api.annotation.param.reference;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in: marks a parameter that names a configuration of another extension. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Repeatable(ConfigReferences.class)
public @interface ConfigReference {

  String namespace();

  String name();
}
