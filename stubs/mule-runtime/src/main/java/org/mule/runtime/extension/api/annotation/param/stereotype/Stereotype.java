package org.mule.runtime.extension.api.annotation.param.stereotype;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.mule.runtime.extension.api.stereotype.StereotypeDefinition;

/** Stand-in for the host's stereotype marker: says what kind of component a class or parameter is. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface Stereotype {

  Class<? extends StereotypeDefinition> value();
}
