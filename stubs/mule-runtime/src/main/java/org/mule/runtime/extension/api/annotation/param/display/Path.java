package org.mule.runtime.extension.api.annotation.param.display;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.mule.runtime.api.meta.model.display.PathModel;

/** Stand-in for the host's annotation marking a parameter as a path. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Path {

  PathModel.Type type() default PathModel.Type.ANY;

  String[] acceptedFileExtensions() default {};

  boolean acceptsUrls() default false;
}
