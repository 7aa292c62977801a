/*
 * Distinguishes single-entity listeners from collection listeners inside a RoutingKey.
 */
package org.mule.extension.internal.routing;

public enum SourceKind {
  ENTITY, ENTITY_COLLECTION
}
