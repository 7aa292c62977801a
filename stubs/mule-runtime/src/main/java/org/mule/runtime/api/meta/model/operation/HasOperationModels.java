package org.mule.runtime.api.meta.model.operation;

import java.util.List;

/** Stand-in: a model that owns operations. */
public interface HasOperationModels {

  List<OperationModel> getOperationModels();
}
