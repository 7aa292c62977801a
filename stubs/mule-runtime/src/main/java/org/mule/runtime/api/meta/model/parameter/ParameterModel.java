package org.mule.runtime.api.meta.model.parameter;

/** Stand-in for the host's model of a parameter: its name. */
public interface ParameterModel {

  String getName();
}
