package org.mule.runtime.ast.api.validation;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;

/** Stand-in for the host's check of an application's configuration, run on each element it applies to. */
public interface Validation {

  enum Level {
    WARN, ERROR
  }

  String getName();

  String getDescription();

  Level getLevel();

  /** Tested on the path from the root to each element. */
  Predicate<List<ComponentAst>> applicable();

  Optional<ValidationResultItem> validate(ComponentAst component, ArtifactAst artifact);
}
