package org.mule.runtime.api.meta.model.source;

/** Stand-in for the host's description of one message source. */
public interface SourceModel {

  String getName();
}
