package org.mule.runtime.ast.api;

import java.util.Collection;
import java.util.stream.Stream;

import org.mule.runtime.api.component.ComponentIdentifier;

/** Stand-in for the host's node of a configuration tree: one element with its parameters and children. */
public interface ComponentAst {

  ComponentIdentifier getIdentifier();

  Collection<ComponentParameterAst> getParameters();

  Stream<ComponentAst> directChildrenStream();
}
