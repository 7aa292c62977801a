package org.mule.runtime.module.artifact.api.descriptor;

import java.util.HashSet;
import java.util.Set;

/** Stand-in: the host's shared set of classifiers that mark API definition artifacts. */
public final class ArtifactConstants {

  public static final Set<String> API_CLASSIFIERS = new HashSet<>(Set.of("raml", "oas", "raml-fragment"));

  private ArtifactConstants() {}

  public static Set<String> getApiClassifiers() {
    return API_CLASSIFIERS;
  }
}
