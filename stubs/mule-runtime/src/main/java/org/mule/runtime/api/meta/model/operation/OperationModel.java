package org.mule.runtime.api.meta.model.operation;

/** Stand-in for the host's description of one operation. */
public interface OperationModel {

  String getName();
}
