/*
 * A DependencyFetcher that stores a base directory, but whose accepts returns false for every
 * group, asset and version, and whose fetch returns null.
 */
package org.mule.extension.async.apikit.internal.parser;

import amf.core.client.platform.resource.ResourceLoader;

import org.mulesoft.apb.project.client.platform.environment.DependencyFetcher;

public class EventedZipFileDependencyFetcher implements DependencyFetcher {

  private final String baseDir;

  public EventedZipFileDependencyFetcher(String baseDir) {
    this.baseDir = baseDir;
  }

  @Override
  public boolean accepts(String groupId, String assetId, String version) {
    return false;
  }

  @Override
  public ResourceLoader fetch(String groupId, String assetId, String version) {
    return null;
  }

}
