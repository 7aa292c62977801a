package org.mulesoft.apb.project.client.platform.environment;

import amf.core.client.platform.resource.ResourceLoader;

/** Stand-in for the project builder's fetcher of a project's dependencies (by group, asset and version). */
public interface DependencyFetcher {

  boolean accepts(String groupId, String assetId, String version);

  ResourceLoader fetch(String groupId, String assetId, String version);
}
