package org.mule.sdk.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.mule.sdk.api.meta.JavaVersion;

/** Stand-in for the host's marker of the Java versions an extension runs on. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JavaVersionSupport {

  JavaVersion[] value();
}
