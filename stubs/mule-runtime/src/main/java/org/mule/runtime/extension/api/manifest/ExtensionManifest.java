package org.mule.runtime.extension.api.manifest;

/** Stand-in for the host's manifest of a packaged extension. */
public interface ExtensionManifest {

  String getName();
}
