package org.mule.runtime.ast.api;

import java.util.stream.Stream;

/** Stand-in for the host's tree of an application's configuration: its top-level components. */
public interface ArtifactAst {

  Stream<ComponentAst> topLevelComponentsStream();
}
