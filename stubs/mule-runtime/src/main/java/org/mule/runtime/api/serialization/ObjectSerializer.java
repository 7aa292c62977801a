package org.mule.runtime.api.serialization;

/** Stand-in for the host's object serializer, which connections receive and hold. */
public interface ObjectSerializer {
}
