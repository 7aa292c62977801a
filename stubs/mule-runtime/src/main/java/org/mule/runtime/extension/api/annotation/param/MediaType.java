package org.mule.runtime.extension.api.annotation.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host's annotation of the same name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface MediaType {
  String ANY = "*/*";
  String TEXT_PLAIN = "text/plain";
  String APPLICATION_JSON = "application/json";
  String APPLICATION_XML = "application/xml";
  String BINARY = "application/octet-stream";
  String value() default "";
  boolean strict() default true;
}
