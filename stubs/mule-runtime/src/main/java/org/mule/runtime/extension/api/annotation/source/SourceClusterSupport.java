package org.mule.runtime.extension.api.annotation.source;

/** Stand-in for the host's enum of the same name: on which cluster nodes a source runs. */
public enum SourceClusterSupport {
  NOT_SUPPORTED, DEFAULT_ALL_NODES, DEFAULT_PRIMARY_NODE_ONLY
}
