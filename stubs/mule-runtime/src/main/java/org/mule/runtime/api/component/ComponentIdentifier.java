package org.mule.runtime.api.component;

/** Stand-in: a namespaced name of a component or error. */
public interface ComponentIdentifier {

  String getNamespace();

  String getName();

  /** "ns:name", or "name" alone for the core namespace "mule". */
  static ComponentIdentifier buildFromStringRepresentation(String identifier) {
    int colon = identifier.indexOf(':');
    return colon < 0 ? of("mule", identifier) : of(identifier.substring(0, colon), identifier.substring(colon + 1));
  }

  static ComponentIdentifier of(String namespace, String name) {
    return new ComponentIdentifier() {

      public String getNamespace() {
        return namespace;
      }

      public String getName() {
        return name;
      }

      public String toString() {
        return namespace + ":" + name;
      }
    };
  }
}
