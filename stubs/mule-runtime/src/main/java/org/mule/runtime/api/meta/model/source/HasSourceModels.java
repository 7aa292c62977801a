package org.mule.runtime.api.meta.model.source;

import java.util.List;

/** Stand-in: a model that owns message sources. */
public interface HasSourceModels {

  List<SourceModel> getSourceModels();
}
