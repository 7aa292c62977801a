package org.mule.runtime.extension.api.annotation.source;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.mule.runtime.extension.api.runtime.source.BackPressureMode;

/** Stand-in for the host's annotation of the same name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface BackPressure {

  BackPressureMode defaultMode() default BackPressureMode.WAIT;

  BackPressureMode[] supportedModes() default {BackPressureMode.WAIT};
}
