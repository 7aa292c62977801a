package org.mule.runtime.ast.api.util;

import java.util.List;
import java.util.function.Predicate;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.ast.api.ComponentAst;

/** Stand-in for the host's predicates on configuration elements, used to say where a validation applies. */
public final class ComponentAstPredicatesFactory {

  private ComponentAstPredicatesFactory() {}

  /** Applies the predicate to the last element of a path from the root, i.e. the element being visited. */
  public static Predicate<List<ComponentAst>> currentElemement(Predicate<ComponentAst> predicate) {
    return path -> !path.isEmpty() && predicate.test(path.get(path.size() - 1));
  }

  public static Predicate<ComponentAst> equalsNamespace(String namespace) {
    return component -> namespace.equals(component.getIdentifier().getNamespace());
  }

  public static Predicate<ComponentAst> equalsIdentifier(ComponentIdentifier identifier) {
    return component -> identifier.getNamespace().equals(component.getIdentifier().getNamespace())
        && identifier.getName().equals(component.getIdentifier().getName());
  }
}
