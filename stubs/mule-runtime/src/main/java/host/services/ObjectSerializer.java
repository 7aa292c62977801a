package host.services;

/** The runner's object serializer, handed to connections that hold one (nothing calls its protocols). */
public class ObjectSerializer implements org.mule.runtime.api.serialization.ObjectSerializer {
}
