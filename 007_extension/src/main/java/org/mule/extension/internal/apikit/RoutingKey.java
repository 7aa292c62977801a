/*
 * Marker interface; its type parameters tie a key to its executor's types.
 */
package org.mule.extension.internal.apikit;

public interface RoutingKey<I, A, O> {

}
