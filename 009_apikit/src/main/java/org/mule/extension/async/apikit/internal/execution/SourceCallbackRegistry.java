/*
 * Table of source callbacks keyed by RoutingKey and held in a ConcurrentHashMap, with at most one
 * callback per key. Registering a second callback for the same key throws AsyncApiModuleException.
 */
package org.mule.extension.async.apikit.internal.execution;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.extension.async.apikit.api.attributes.AsyncMessageAttributes;
import org.mule.extension.async.apikit.internal.exception.AsyncApiModuleException;
import org.mule.extension.async.apikit.internal.sources.RoutingKey;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

public class SourceCallbackRegistry {

    private final Map<RoutingKey, SourceCallback<InputStream, AsyncMessageAttributes>> callbacks = new ConcurrentHashMap<>();

    public void registerSourceCallback(RoutingKey routingKey, SourceCallback<InputStream, AsyncMessageAttributes> sourceCallback) {
        // putIfAbsent keeps any existing entry, so on a duplicate the original callback stays
        // registered when this throws.
        if (callbacks.putIfAbsent(routingKey, sourceCallback) != null) {
            throw new AsyncApiModuleException("Duplicate entries on routingKey={}", routingKey.toString());
        }
    }

    /**
     * Removing a key that was never registered does nothing, and once a key is removed it can be
     * registered again.
     */
    public void unregisterSourceCallback(RoutingKey routingKey) {
        callbacks.remove(routingKey);
    }

    /**
     * Returns null when no callback is registered for the key; a null key throws
     * NullPointerException, because ConcurrentHashMap rejects null keys.
     */
    public SourceCallback<InputStream, AsyncMessageAttributes> getSourceCallback(RoutingKey routingKey) {
        return callbacks.get(routingKey);
    }
}
