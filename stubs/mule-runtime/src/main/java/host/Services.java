package host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The runner's registry of host services for {@code @Inject} fields and host-typed parameters: an instance registered
 * for a type, else the class {@code host.services.<simple name of the type>}, else a new instance of a concrete type.
 */
public final class Services {

  private static final Map<Class<?>, Object> REGISTERED = new ConcurrentHashMap<>();

  private Services() {}

  public static void register(Class<?> type, Object instance) {
    REGISTERED.put(type, instance);
  }

  public static Object lookup(Class<?> type) {
    Object found = REGISTERED.get(type);
    if (found != null) {
      return found;
    }
    try {
      Class<?> named = Class.forName("host.services." + type.getSimpleName());
      if (type.isAssignableFrom(named)) {
        found = named.getDeclaredConstructor().newInstance();
      }
    } catch (ReflectiveOperationException | LinkageError e) {
      // no such service: try the type itself below
    }
    if (found == null && !type.isInterface() && !java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
      try {
        found = type.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException | LinkageError e) {
        return null;
      }
    }
    if (found != null) {
      REGISTERED.put(type, found);
    }
    return found;
  }
}
