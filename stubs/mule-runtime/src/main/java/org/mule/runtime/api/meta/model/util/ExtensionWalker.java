package org.mule.runtime.api.meta.model.util;

import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.operation.HasOperationModels;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.source.HasSourceModels;
import org.mule.runtime.api.meta.model.source.SourceModel;

/** Stand-in for the host's visitor over an extension model: calls back once per operation and per source. */
public abstract class ExtensionWalker {

  public final void walk(ExtensionModel extensionModel) {
    extensionModel.getOperationModels().forEach(operation -> onOperation(extensionModel, operation));
    extensionModel.getSourceModels().forEach(source -> onSource(extensionModel, source));
  }

  protected void onOperation(HasOperationModels owner, OperationModel model) {}

  protected void onSource(HasSourceModels owner, SourceModel model) {}
}
