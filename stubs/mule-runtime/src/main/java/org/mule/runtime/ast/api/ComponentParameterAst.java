package org.mule.runtime.ast.api;

import org.mule.runtime.api.meta.model.parameter.ParameterModel;

/** Stand-in for the host's parameter of a configuration element: its model and the value as written. */
public interface ComponentParameterAst {

  ParameterModel getModel();

  String getRawValue();
}
