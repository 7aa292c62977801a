package org.mule.sdk.api.annotation.dsl.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the host's SDK annotation of an extension's XML prefix and namespace. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Xml {

  String prefix() default "";

  String namespace() default "";
}
