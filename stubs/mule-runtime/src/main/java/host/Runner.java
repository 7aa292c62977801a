package host;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mule.metadata.api.ClassTypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.resolving.QueryEntityResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.extension.api.runtime.source.PollingSource;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.values.ValueProvider;

/**
 * Does the host's part for one extension: finds its configuration, connection provider, operations and sources through
 * their annotations only, sets their parameters, runs the lifecycle, connects and calls what is asked. The same class
 * is the program's start ({@link #main}) and the tests' entry.
 */
public final class Runner implements AutoCloseable {

  private final Class<?> extension;
  private final Properties properties;
  private final Class<?> configClass;
  private final Object config;
  private final String configName;
  private final Class<?> providerClass;
  private ConnectionProvider<Object> provider;
  private Object connection;
  private final List<Object> started = new ArrayList<>();
  private PrintStream echo;

  public Runner(Class<?> extension, Properties properties) throws Exception {
    this.extension = extension;
    this.properties = properties;
    // "system.NAME=value" lines set Java system properties (settings of the libraries a connector uses)
    properties.stringPropertyNames().stream().filter(name -> name.startsWith("system."))
        .forEach(name -> System.setProperty(name.substring("system.".length()), properties.getProperty(name)));
    checkLicence(extension);
    List<Class<?>> configs = classes(extension, "Configurations");
    configClass = configs.isEmpty() ? extension : pick(configs, properties.getProperty("config"), "configuration");
    configName = properties.getProperty("config", configClass.getSimpleName());
    config = configClass.getDeclaredConstructor().newInstance();
    populate(config, asMap(properties), config);
    lifecycleStart(config);
    List<Class<?>> providers = declared("ConnectionProviders");
    providerClass = providers.isEmpty() ? null : pick(providers, properties.getProperty("connection"), "connection");
  }

  public static Properties load(Path file) throws Exception {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(file)) {
      properties.load(reader);
    }
    return properties;
  }

  /** Runs one operation and returns its output, with every page read and every stream buffered. */
  public static Object run(Class<?> extension, Properties properties, String operation, Map<String, ?> parameters)
      throws Exception {
    try (Runner runner = new Runner(extension, properties)) {
      return runner.detach(runner.call(operation, parameters));
    }
  }

  public Object getConfig() {
    return config;
  }

  Class<?> extension() {
    return extension;
  }

  // ---------------------------------------------------------------- annotations, read by simple name so that the
  // host's two annotation families (runtime and sdk) are both understood

  static Annotation ann(AnnotatedElement element, String simpleName) {
    for (Annotation annotation : element.getAnnotations()) {
      if (annotation.annotationType().getSimpleName().equals(simpleName)) {
        return annotation;
      }
    }
    return null;
  }

  static Object attr(Annotation annotation, String name) {
    try {
      return annotation.annotationType().getMethod(name).invoke(annotation);
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }

  static boolean has(AnnotatedElement element, String simpleName) {
    return ann(element, simpleName) != null;
  }

  private static List<Class<?>> classes(AnnotatedElement element, String simpleName) {
    List<Class<?>> found = new ArrayList<>();
    Annotation annotation = ann(element, simpleName);
    if (annotation != null) {
      found.addAll(List.of((Class<?>[]) attr(annotation, "value")));
    }
    return found;
  }

  /** The classes that the configuration, and the extension beside it, list under an annotation. */
  private List<Class<?>> declared(String simpleName) {
    List<Class<?>> found = classes(configClass, simpleName);
    if (configClass != extension) {
      found.addAll(classes(extension, simpleName));
    }
    return found;
  }

  private static String alias(AnnotatedElement element, String fallback) {
    Annotation alias = ann(element, "Alias");
    if (alias == null) {
      alias = ann(element, "Configuration");
      if (alias != null && "".equals(attr(alias, "name"))) {
        alias = null;
      }
      return alias == null ? fallback : (String) attr(alias, "name");
    }
    return (String) attr(alias, "value");
  }

  private static Class<?> pick(List<Class<?>> candidates, String wanted, String what) {
    if (wanted == null || wanted.isBlank()) {
      return candidates.get(0);
    }
    for (Class<?> candidate : candidates) {
      if (wanted.equalsIgnoreCase(alias(candidate, candidate.getSimpleName()))
          || wanted.equalsIgnoreCase(candidate.getSimpleName())) {
        return candidate;
      }
    }
    throw new IllegalArgumentException("No " + what + " '" + wanted + "'; there are "
        + candidates.stream().map(c -> alias(c, c.getSimpleName())).toList());
  }

  /**
   * A full enterprise licence is never accepted here, because no licence is checked. An extension
   * marked with this annotation runs, with a warning on standard error, only where it allows an
   * evaluation licence; otherwise it is refused before its configuration is built. The Mule
   * runtime instead checks the licence installed on it.
   */
  private static void checkLicence(Class<?> extension) {
    Annotation licence = ann(extension, "RequiresEnterpriseLicense");
    if (licence == null) {
      return;
    }
    if (Boolean.TRUE.equals(attr(licence, "allowEvaluationLicense"))) {
      System.err.println("evaluation licence: " + extension.getSimpleName() + " runs under an evaluation licence");
    } else {
      throw new IllegalStateException(extension.getSimpleName()
          + " requires an enterprise licence, and this runner is no licence server");
    }
  }

  // ---------------------------------------------------------------- parameters

  private static Map<String, Object> asMap(Properties properties) {
    Map<String, Object> map = new LinkedHashMap<>();
    properties.stringPropertyNames().forEach(n -> map.put(n, properties.getProperty(n)));
    return map;
  }

  private static List<Field> fields(Class<?> type) {
    List<Field> fields = new ArrayList<>();
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
      fields.addAll(List.of(c.getDeclaredFields()));
    }
    return fields;
  }

  /** Sets the annotated fields of a configuration, provider, source, group or value provider. */
  void populate(Object target, Map<String, ?> values, Object currentConfig) throws Exception {
    for (Field field : fields(target.getClass())) {
      if (Modifier.isStatic(field.getModifiers())) {
        continue;
      }
      field.setAccessible(true);
      if (has(field, "ParameterGroup")) {
        Object group = field.get(target);
        if (group == null) {
          group = field.getType().getDeclaredConstructor().newInstance();
        }
        populate(group, values, currentConfig);
        field.set(target, group);
      } else if (has(field, "Parameter")) {
        Object value = overridden(field, field.getName(), values) ? configValue(field.getName())
            : parameterValue(field, field.getName(), field.getGenericType(), values);
        if (value != null || field.getType().isPrimitive() == false && values.containsKey(name(field, field.getName()))) {
          field.set(target, value);
        }
      } else if (has(field, "OAuthParameter") || has(field, "OAuthCallbackValue")) {
        // the values of the host's OAuth dance are given as parameters by their field names
        Object value = parameterValue(field, field.getName(), field.getGenericType(), values);
        if (value != null) {
          field.set(target, value);
        }
      } else if (field.getType() == org.mule.runtime.extension.api.connectivity.oauth.AuthorizationCodeState.class
          || field.getType() == org.mule.runtime.extension.api.connectivity.oauth.ClientCredentialsState.class) {
        field.set(target, new OAuthState(values));
      } else if (has(field, "Config")) {
        field.set(target, currentConfig);
      } else if (has(field, "Connection")) {
        field.set(target, ConnectionProvider.class.isAssignableFrom(field.getType()) ? provider() : connection());
      } else if (has(field, "RefName")) {
        field.set(target, configName);
      } else if (has(field, "DefaultEncoding")) {
        // A @DefaultEncoding field is always set to UTF-8 here, as a String or as a Charset
        // depending on the field's type. The Mule runtime instead gives the app's configured
        // default encoding.
        field.set(target, field.getType() == String.class ? "UTF-8" : StandardCharsets.UTF_8);
      } else if (has(field, "Inject")) {
        if (field.getType() == Optional.class) {
          Type inner = ((java.lang.reflect.ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
          field.set(target, Optional.ofNullable(Services.lookup(Convert.raw(inner))));
          continue;
        }
        Object service = Services.lookup(field.getType());
        if (service != null) {
          field.set(target, service);
        }
      } else if (field.getType().getSimpleName().equals("SourceTransactionalAction")) {
        // the host sets a source's transactional action from its implicit parameter, NONE by default
        Object given = values.get("transactionalAction");
        field.set(target, Convert.to(given == null ? "NONE" : given, field.getType()));
      } else if (field.getType() == org.mule.runtime.api.component.location.ComponentLocation.class
          && field.get(target) == null) {
        // the host tells a component where it sits in the app: here, the component's class
        String where = target.getClass().getSimpleName();
        // The Mule runtime gives a component its real location in the app's flows. Here the
        // location is built only from the component class's simple name, and only where the field
        // is still null.
        field.set(target, (org.mule.runtime.api.component.location.ComponentLocation) () -> where);
      }
    }
  }

  /** A {@code @ConfigOverride} parameter that is not given takes the value of the config's parameter of that name. */
  private boolean overridden(AnnotatedElement element, String javaName, Map<String, ?> values) {
    return has(element, "ConfigOverride") && !values.containsKey(name(element, javaName))
        && !values.containsKey(javaName) && configValue(javaName) != null;
  }

  private Object configValue(String name) {
    try {
      for (Field field : fields(configClass)) {
        field.setAccessible(true);
        if (field.getName().equals(name) && has(field, "Parameter")) {
          return field.get(config);
        }
        if (has(field, "ParameterGroup") && field.get(config) != null) {
          for (Field inner : fields(field.getType())) {
            inner.setAccessible(true);
            if (inner.getName().equals(name) && has(inner, "Parameter")) {
              return inner.get(field.get(config));
            }
          }
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    return null;
  }

  private static String name(AnnotatedElement element, String fallback) {
    Annotation alias = ann(element, "Alias");
    return alias == null ? fallback : (String) attr(alias, "value");
  }

  private Object parameterValue(AnnotatedElement element, String javaName, Type type, Map<String, ?> values)
      throws Exception {
    String name = name(element, javaName);
    Object given = values.containsKey(name) ? values.get(name) : values.get(javaName);
    if (given == null) {
      Annotation optional = ann(element, "Optional");
      if (optional == null && (element instanceof Parameter || has(element, "Parameter"))
          && !has(element, "ConfigOverride")) {
        if (Convert.raw(type) == boolean.class || Convert.raw(type) == Boolean.class) {
          // the host makes a boolean parameter without @Optional optional, with the default false
          return false;
        }
        // the host refuses a component whose required parameter is not given, before it runs
        throw new IllegalArgumentException("Required parameter '" + name + "' is not given");
      }
      String defaultValue = optional == null ? "" : (String) attr(optional, "defaultValue");
      if (!defaultValue.isEmpty() && !defaultValue.startsWith("#[") && !defaultValue.equals("####NULL####")
          || defaultValue.isEmpty() && optional != null && Convert.raw(type) == String.class) {
        given = defaultValue;
      } else {
        Annotation nullSafe = ann(element, "NullSafe");
        Object implementing = nullSafe == null ? null : attr(nullSafe, "defaultImplementingType");
        if (implementing instanceof Class && implementing != Object.class) {
          // the host's default for an absent @NullSafe parameter of an abstract type: its defaults' implementation
          return Convert.defaults(Convert.absent((Class<?>) implementing, true), true);
        }
        return Convert.absent(type, has(element, "NullSafe"));
      }
    }
    List<Class<?>> subtypes = subtypes(Convert.raw(type));
    if (!subtypes.isEmpty() && !Convert.raw(type).isInstance(given)) {
      // a type with subtypes: the value names one (alias or class name) and gives its fields, {"NAME": {...}}
      Map.Entry<?, ?> named = ((Map<?, ?>) Convert.to(given, Map.class)).entrySet().iterator().next();
      return Convert.to(Convert.JSON.writeValueAsString(named.getValue()),
                        pick(subtypes, (String) named.getKey(), Convert.raw(type).getSimpleName()));
    }
    return Convert.to(given, type);
  }

  /** The subtypes that the extension maps to a base type ({@code @SubTypeMapping}). */
  private List<Class<?>> subtypes(Class<?> base) {
    List<Annotation> mappings = new ArrayList<>();
    Optional.ofNullable(ann(extension, "SubTypeMapping")).ifPresent(mappings::add);
    Optional.ofNullable(ann(extension, "SubTypesMapping"))
        .ifPresent(m -> mappings.addAll(List.of((Annotation[]) attr(m, "value"))));
    List<Class<?>> found = new ArrayList<>();
    mappings.stream().filter(m -> attr(m, "baseType") == base)
        .forEach(m -> found.addAll(List.of((Class<?>[]) attr(m, "subTypes"))));
    return found;
  }

  // ---------------------------------------------------------------- connection and lifecycle

  private static void lifecycleStart(Object component) throws Exception {
    if (component instanceof Initialisable) {
      ((Initialisable) component).initialise();
    }
    if (component instanceof Startable) {
      ((Startable) component).start();
    }
  }

  private ConnectionProvider<Object> provider() throws Exception {
    if (provider == null && providerClass != null) {
      provider = (ConnectionProvider<Object>) providerClass.getDeclaredConstructor().newInstance();
      populate(provider, asMap(properties), config);
      lifecycleStart(provider);
      started.add(provider);
    }
    return provider;
  }

  /** Connects once, validates, and keeps the connection for the runner's life. */
  public Object connection() throws Exception {
    // The Mule runtime manages connections by the provider's strategy (pooled, cached or none) and
    // may connect more than once. Here a single connection is made on first use, validated, and
    // then reused by every call, page and metadata request until close disconnects it.
    if (connection == null && provider() != null) {
      Object made = provider.connect();
      ConnectionValidationResult validation = provider.validate(made);
      if (validation != null && !validation.isValid()) {
        disconnect(made);
        Exception cause = validation.getException();
        if (cause instanceof ConnectionException) {
          throw cause;
        }
        throw new ConnectionException(validation.getMessage(), cause);
      }
      connection = made;
    }
    return connection;
  }

  /** The host logs a failed disconnect and goes on. */
  private void disconnect(Object made) {
    try {
      provider.disconnect(made);
    } catch (RuntimeException e) {
      System.err.println("while disconnecting: " + e);
    }
  }

  @Override
  public void close() {
    if (connection != null) {
      disconnect(connection);
      connection = null;
    }
    List<Object> components = new ArrayList<>(started);
    components.add(config);
    for (Object component : components) {
      try {
        if (component instanceof Source) {
          ((Source<?, ?>) component).onStop();
        }
        if (component instanceof Stoppable) {
          ((Stoppable) component).stop();
        }
        if (component instanceof Disposable) {
          ((Disposable) component).dispose();
        }
      } catch (Exception e) {
        System.err.println("while stopping " + component.getClass().getSimpleName() + ": " + e);
      }
    }
    started.clear();
  }

  // ---------------------------------------------------------------- operations

  Method operation(String name) {
    List<String> known = new ArrayList<>();
    for (Class<?> type : declared("Operations")) {
      for (Method method : type.getMethods()) {
        if (method.getDeclaringClass() == Object.class || Modifier.isStatic(method.getModifiers())
            || has(method, "Ignore")) {
          continue;
        }
        String operationName = name(method, method.getName());
        if (operationName.equals(name) || method.getName().equals(name)) {
          return method;
        }
        known.add(operationName);
      }
    }
    throw new IllegalArgumentException("No operation '" + name + "' in " + extension.getSimpleName() + "; there are "
        + known);
  }

  /** The operation that returned each pager, whose @OnException handler its page failures go through. */
  private final Map<Object, Method> pagingOperations = new java.util.IdentityHashMap<>();

  /** Calls an operation with the given parameters; returns what it returned (or handed to its callback). */
  public Object call(String operationName, Map<String, ?> parameters) throws Exception {
    Method method = operation(operationName);
    Object operations = method.getDeclaringClass().getDeclaredConstructor().newInstance();
    populate(operations, Map.of(), config);
    CompletableFuture<Object> completion = new CompletableFuture<>();
    List<Runnable> flowCompleted = new ArrayList<>();
    boolean async = false;
    Object[] arguments = new Object[method.getParameterCount()];
    for (int i = 0; i < arguments.length; i++) {
      Parameter parameter = method.getParameters()[i];
      if (CompletionCallback.class.isAssignableFrom(parameter.getType())) {
        async = true;
        arguments[i] = new CompletionCallback<Object, Object>() {

          public void success(Result<Object, Object> result) {
            completion.complete(result);
          }

          public void error(Throwable e) {
            completion.completeExceptionally(e);
          }
        };
      } else if (org.mule.runtime.extension.api.runtime.operation.FlowListener.class
          .isAssignableFrom(parameter.getType())) {
        // the host runs these once the flow that called the operation is done
        arguments[i] = (org.mule.runtime.extension.api.runtime.operation.FlowListener) flowCompleted::add;
      } else {
        arguments[i] = argument(parameter, parameters);
      }
    }
    try {
      Object returned = method.invoke(operations, arguments);
      if (!async) {
        if (returned instanceof org.mule.runtime.extension.api.runtime.streaming.PagingProvider) {
          pagingOperations.put(returned, method);
        }
        return returned;
      }
      return completion.get(Long.getLong("runner.timeout", 120), TimeUnit.SECONDS);
    } catch (InvocationTargetException e) {
      throw unchecked(enrich(method, e.getCause()));
    } catch (java.util.concurrent.ExecutionException e) {
      throw unchecked(enrich(method, e.getCause()));
    } catch (TimeoutException e) {
      throw new IllegalStateException("The operation did not complete in time", e);
    } finally {
      flowCompleted.forEach(Runnable::run);
    }
  }

  /** Passes an operation's exception through its own, else the extension's, {@code @OnException} handler, as the host does. */
  private Throwable enrich(Method operation, Throwable e) throws Exception {
    Annotation onException = operation == null ? null : ann(operation, "OnException");
    if (onException == null) {
      onException = ann(extension, "OnException");
    }
    if (onException == null || !(e instanceof Exception)) {
      return e;
    }
    Object handler = ((Class<?>) attr(onException, "value")).getDeclaredConstructor().newInstance();
    Exception enriched = ((org.mule.runtime.extension.api.runtime.exception.ExceptionHandler) handler)
        .enrichException((Exception) e);
    return enriched == null ? e : enriched;
  }

  private static Exception unchecked(Throwable e) {
    if (e instanceof Error) {
      throw (Error) e;
    }
    return (Exception) e;
  }

  private Object argument(Parameter parameter, Map<String, ?> parameters) throws Exception {
    if (has(parameter, "Config")) {
      return config;
    }
    if (has(parameter, "Connection")) {
      return connection();
    }
    if (has(parameter, "DefaultEncoding")) {
      return parameter.getType() == String.class ? "UTF-8" : StandardCharsets.UTF_8;
    }
    if (has(parameter, "ParameterGroup")) {
      Object group = parameter.getType().getDeclaredConstructor().newInstance();
      populate(group, parameters, config);
      return group;
    }
    String name = name(parameter, parameter.getName());
    Class<?> type = parameter.getType();
    if (!parameters.containsKey(name) && !parameters.containsKey(parameter.getName()) && type.isInterface()
        && type.getName().startsWith("org.mule.") && ann(parameter, "Optional") == null) {
      return Services.lookup(type);
    }
    if (overridden(parameter, parameter.getName(), parameters)) {
      return configValue(parameter.getName());
    }
    if (type.getSimpleName().equals("OperationTransactionalAction") && !parameters.containsKey(name)) {
      // the host's default for an operation's implicit transactional action
      return Convert.to("JOIN_IF_POSSIBLE", type);
    }
    Annotation query = ann(parameter, "Query");
    if (query == null && has(parameter, "MetadataKeyId")) {
      // an operation's @Query may sit on its method: its query is then the key parameter
      query = ann(parameter.getDeclaringExecutable(), "Query");
    }
    Object given = parameters.containsKey(name) ? parameters.get(name) : parameters.get(parameter.getName());
    if (query != null && given instanceof String && ((String) given).startsWith("dsql:")) {
      // the host translates a DataSense query into the connector's native one
      return Dsql.translate(((String) given).substring("dsql:".length()), (Class<?>) attr(query, "translator"));
    }
    return parameterValue(parameter, parameter.getName(), parameter.getParameterizedType(), parameters);
  }

  /** Reads every page and buffers every stream of an output, so that it outlives the connection. */
  public Object detach(Object output) throws Exception {
    if (output instanceof Result) {
      Result<Object, Object> result = (Result<Object, Object>) output;
      return Result.builder(result).output(detach(result.getOutput()))
          .attributes(result.getAttributes().map(a -> {
            try {
              return detach(a);
            } catch (Exception e) {
              return a;
            }
          }).orElse(null)).build();
    }
    if (output instanceof org.mule.runtime.extension.api.runtime.streaming.PagingProvider) {
      return pages((org.mule.runtime.extension.api.runtime.streaming.PagingProvider<Object, Object>) output);
    }
    if (output instanceof InputStream) {
      try (InputStream stream = (InputStream) output) {
        return new ByteArrayInputStream(stream.readAllBytes());
      }
    }
    return output;
  }

  private List<Object> pages(org.mule.runtime.extension.api.runtime.streaming.PagingProvider<Object, Object> paging)
      throws Exception {
    List<Object> all = new ArrayList<>();
    Object pageConnection = connection();
    try {
      for (List<Object> page = paging.getPage(pageConnection); page != null && !page.isEmpty();
           page = paging.getPage(pageConnection)) {
        for (Object item : page) {
          all.add(detach(item));
        }
      }
    } catch (Exception e) {
      // a page is fetched for the operation, so its failure goes through the extension's @OnException handler too
      throw unchecked(enrich(pagingOperations.get(paging), e));
    } finally {
      paging.close(pageConnection);
    }
    return all;
  }

  // ---------------------------------------------------------------- sources

  private Class<?> sourceClass(String name) {
    List<Class<?>> sources = declared("Sources");
    if (sources.isEmpty()) {
      throw new IllegalArgumentException("No sources in " + configClass.getSimpleName());
    }
    return pick(sources, name, "source");
  }

  /** Starts a source, collects what it emits until {@code count} messages or the timeout, and stops it. */
  public List<Result<?, ?>> source(String name, Map<String, ?> parameters, int count, long timeoutMillis)
      throws Exception {
    Source<Object, Object> source = newSource(name, parameters);
    SourceRun run = new SourceRun(this, source, parameters, echo);
    long deadline = System.currentTimeMillis() + timeoutMillis;
    if (source instanceof PollingSource) {
      PollingSource<Object, Object> polling = (PollingSource<Object, Object>) source;
      polling.onStart(run);
      try {
        // The Mule runtime schedules poll() by the source's scheduling strategy in the app. Here
        // poll() runs in a loop on the calling thread. Between polls it sleeps for the
        // pollInterval parameter, else the pollInterval property, else 1000 milliseconds, but
        // never past the deadline. The loop stops at the requested count, at the deadline, or on
        // the first failure.
        long interval = Long.parseLong(String.valueOf(parameters.containsKey("pollInterval")
            ? parameters.get("pollInterval") : properties.getProperty("pollInterval", "1000")));
        while (run.received() < count && System.currentTimeMillis() < deadline && run.failure() == null) {
          polling.poll(run.pollContext());
          if (run.received() < count) {
            Thread.sleep(Math.min(interval, Math.max(1, deadline - System.currentTimeMillis())));
          }
        }
      } finally {
        polling.onStop();
      }
    } else {
      source.onStart(run);
      try {
        run.await(count, deadline);
      } finally {
        source.onStop();
      }
    }
    if (run.failure() != null && run.received() == 0) {
      throw run.failure();
    }
    return run.results();
  }

  /**
   * Starts a source whose messages a flow answers, as the host does for a source that emits responses: each message
   * goes to {@code flow}; what the flow returns is handed to the source's {@code @OnSuccess} as its content, and what
   * it throws to its {@code @OnError}. The source runs until {@link #stop} or {@link #close}.
   */
  public Source<?, ?> startFlow(String name, Map<String, ?> parameters,
                                java.util.function.Function<Result<?, ?>, Object> flow) throws Exception {
    Source<Object, Object> source = newSource(name, parameters);
    source.onStart(new SourceRun(this, source, parameters, echo, flow));
    started.add(0, source);
    return source;
  }

  /** A source with its parameters set, initialised where it is {@link Initialisable}, as the host has it before start. */
  private Source<Object, Object> newSource(String name, Map<String, ?> parameters) throws Exception {
    Source<Object, Object> source = (Source<Object, Object>) sourceClass(name).getDeclaredConstructor().newInstance();
    populate(source, parameters, config);
    if (source instanceof Initialisable) {
      ((Initialisable) source).initialise();
    }
    return source;
  }

  public void stop(Source<?, ?> source) {
    started.remove(source);
    source.onStop();
  }

  Object invokeWith(Object target, Method method, Map<String, ?> parameters, Map<Class<?>, Object> given)
      throws Throwable {
    Object[] arguments = new Object[method.getParameterCount()];
    for (int i = 0; i < arguments.length; i++) {
      Parameter parameter = method.getParameters()[i];
      Object known = given.entrySet().stream().filter(e -> e.getKey() != Void.class
          && parameter.getType().isAssignableFrom(e.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
      if (has(parameter, "Content") && given.containsKey(Void.class)) {
        known = Convert.to(given.get(Void.class), parameter.getParameterizedType());
      }
      Object response = given.get(Void.class);
      if (known == null && response != null && !response.getClass().getName().startsWith("java.")
          && parameter.getType().isInstance(response)
          && java.util.Arrays.stream(method.getParameters()).noneMatch(p -> has(p, "Content"))) {
        // a response parameter without @Content (set by an expression in the app) takes a flow value of its type
        known = response;
      }
      arguments[i] = known != null ? known : argument(parameter, parameters);
    }
    try {
      method.setAccessible(true);
      return method.invoke(target, arguments);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  // ---------------------------------------------------------------- metadata and values

  /** The context the host hands a metadata resolver: this runner's config, connection and type loaders. */
  public MetadataContext metadataContext() {
    Runner runner = this;
    return new MetadataContext() {

      public <C> Optional<C> getConnection() throws ConnectionException {
        try {
          return Optional.ofNullable((C) runner.connection());
        } catch (ConnectionException e) {
          throw e;
        } catch (Exception e) {
          throw new ConnectionException(e);
        }
      }

      public <C> Optional<C> getConfig() {
        return Optional.of((C) config);
      }

      public BaseTypeBuilder getTypeBuilder() {
        return BaseTypeBuilder.create(JavaTypeLoader.JAVA);
      }

      public ClassTypeLoader getTypeLoader() {
        return new JavaTypeLoader(extension.getClassLoader());
      }
    };
  }

  /** An operation's parameters, the operation and its class; else a source's parameter fields and its class. */
  private List<AnnotatedElement> metadataElements(String name) {
    List<AnnotatedElement> elements = new ArrayList<>();
    try {
      Method method = operation(name);
      elements.addAll(List.of(method.getParameters()));
      elements.addAll(List.of(method, method.getDeclaringClass()));
    } catch (IllegalArgumentException noOperation) {
      try {
        elements.addAll(fields(sourceClass(name)));
        elements.add(sourceClass(name));
      } catch (IllegalArgumentException noSource) {
        throw noOperation;
      }
    }
    return elements;
  }

  /** The metadata keys that the keys resolver of an operation or a source offers. */
  public Set<MetadataKey> keys(String operationName) throws Exception {
    Class<?> resolver = null;
    List<AnnotatedElement> elements = metadataElements(operationName);
    for (AnnotatedElement element : elements) {
      Annotation keyId = ann(element, "MetadataKeyId");
      Annotation scope = ann(element, "MetadataScope");
      if (keyId != null && attr(keyId, "value") != Object.class) {
        resolver = (Class<?>) attr(keyId, "value");
      } else if (resolver == null && scope != null && attr(scope, "keysResolver") != Object.class) {
        resolver = (Class<?>) attr(scope, "keysResolver");
      }
    }
    Annotation query = query(elements);
    if (resolver == null && query != null) {
      // the entities that a DataSense query of the operation can name, as the host's query builder offers
      return ((QueryEntityResolver) ((Class<?>) attr(query, "entityResolver")).getDeclaredConstructor().newInstance())
          .getEntityKeys(metadataContext());
    }
    if (resolver == null) {
      throw new IllegalArgumentException("'" + operationName + "' has no metadata keys resolver");
    }
    return ((TypeKeysResolver) resolver.getDeclaredConstructor().newInstance()).getKeys(metadataContext());
  }

  /**
   * The types that an operation's output resolver and its parameters' input resolvers (or a source's output and
   * attributes resolvers) give for the metadata key taken from the parameters (the key parameter, or its group, or a
   * query), as the host's design tools ask.
   */
  public Map<String, org.mule.metadata.api.model.MetadataType> types(String operationName, Map<String, ?> parameters)
      throws Exception {
    List<AnnotatedElement> elements = metadataElements(operationName);
    Object key = null;
    for (AnnotatedElement element : elements) {
      if (element instanceof Parameter && (has(element, "MetadataKeyId") || has(element, "Query"))) {
        // a query's key is its native form: a DataSense query is translated first, as for a call
        key = argument((Parameter) element, parameters);
      } else if (element instanceof Field && has(element, "MetadataKeyId")) {
        key = parameterValue(element, ((Field) element).getName(), ((Field) element).getGenericType(), parameters);
      }
    }
    Map<String, org.mule.metadata.api.model.MetadataType> types = new LinkedHashMap<>();
    // an operation's output resolvers are on the operation; a source's, in the metadata scope of its class
    boolean source = Source.class.isAssignableFrom((Class<?>) elements.get(elements.size() - 1));
    Annotation output = source ? ann(elements.get(elements.size() - 1), "MetadataScope")
        : ann(elements.get(elements.size() - 2), "OutputResolver");
    Object resolver = output == null ? Object.class : attr(output, source ? "outputResolver" : "output");
    Annotation query = query(elements);
    if (output == null && query != null) {
      // without an output resolver, the output of a query is what its native output resolver gives for it
      resolver = attr(query, "nativeOutputResolver");
    }
    if (resolver != Object.class) {
      types.put("output", ((org.mule.runtime.api.metadata.resolving.OutputTypeResolver<Object>) ((Class<?>) resolver)
          .getDeclaredConstructor().newInstance()).getOutputType(metadataContext(), key));
    }
    resolver = output == null ? Object.class : attr(output, source ? "attributesResolver" : "attributes");
    if (resolver != Object.class) {
      types.put("attributes", ((org.mule.runtime.api.metadata.resolving.AttributesTypeResolver<Object>) ((Class<?>)
          resolver).getDeclaredConstructor().newInstance()).getAttributesType(metadataContext(), key));
    }
    for (AnnotatedElement element : elements) {
      Annotation input = ann(element, "TypeResolver");
      if (input != null) {
        types.put(((Parameter) element).getName(), ((org.mule.runtime.api.metadata.resolving.InputTypeResolver<Object>)
            ((Class<?>) attr(input, "value")).getDeclaredConstructor().newInstance())
            .getInputMetadata(metadataContext(), key));
      }
    }
    return types;
  }

  /** The {@code @Query} of an operation, on its method or on one of its parameters. */
  private static Annotation query(List<AnnotatedElement> elements) {
    return elements.stream().map(element -> ann(element, "Query")).filter(Objects::nonNull).findFirst().orElse(null);
  }

  /** The values that the value provider of an operation's parameter offers. */
  public Set<Value> values(String operationName, String parameterName, Map<String, ?> parameters) throws Exception {
    Method method = operation(operationName);
    Annotation ofValues = null;
    for (Parameter parameter : method.getParameters()) {
      if (name(parameter, parameter.getName()).equals(parameterName) || parameter.getName().equals(parameterName)) {
        ofValues = ann(parameter, "OfValues");
      } else if (has(parameter, "ParameterGroup")) {
        for (Field field : fields(parameter.getType())) {
          if (name(field, field.getName()).equals(parameterName)) {
            ofValues = ann(field, "OfValues");
          }
        }
      }
    }
    if (ofValues == null) {
      throw new IllegalArgumentException("Parameter '" + parameterName + "' of '" + operationName
          + "' has no value provider");
    }
    Object provider = ((Class<?>) attr(ofValues, "value")).getDeclaredConstructor().newInstance();
    populate(provider, parameters, config);
    Method resolve = provider.getClass().getMethod("resolve");
    try {
      Set<Value> values = new LinkedHashSet<>();
      for (Object value : (Collection<?>) resolve.invoke(provider)) {
        values.add(value instanceof Value ? (Value) value : org.mule.runtime.extension.api.values.ValueBuilder
            .newValue((String) value.getClass().getMethod("getId").invoke(value)).build());
      }
      return values;
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
  }

  // ---------------------------------------------------------------- the program's start

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: run MODULE CONFIG.properties OPERATION [name=value ...]\n"
          + "       run MODULE CONFIG.properties --source SOURCE [name=value ...] [--count N]\n"
          + "       run MODULE CONFIG.properties --keys OPERATION | --values OPERATION PARAMETER [name=value ...]\n"
          + "       run MODULE CONFIG.properties --types OPERATION|SOURCE [name=value ...]");
      System.exit(2);
    }
    Properties properties = load(Path.of(args[0]));
    // resources that the code reads from the app (specs, schemas) are also found beside the properties file
    Thread.currentThread().setContextClassLoader(new java.net.URLClassLoader(new java.net.URL[] {
        Path.of(args[0]).toAbsolutePath().getParent().toUri().toURL()}, Runner.class.getClassLoader()));
    Class<?> extension = Class.forName(properties.getProperty("extension"));
    Map<String, Object> parameters = new LinkedHashMap<>();
    List<String> words = new ArrayList<>();
    int count = 1;
    for (int i = 1; i < args.length; i++) {
      if (args[i].equals("--count")) {
        count = Integer.parseInt(args[++i]);
      } else if (!args[i].startsWith("--") && args[i].contains("=")) {
        parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
      } else {
        words.add(args[i]);
      }
    }
    int status = 0;
    try (Runner runner = new Runner(extension, properties)) {
      if (words.get(0).equals("--source")) {
        runner.echo = System.out;
        List<Result<?, ?>> results = runner.source(words.get(1), parameters, count,
                                                   Long.getLong("runner.timeout", 60) * 1000);
        System.out.println("(" + results.size() + " message" + (results.size() == 1 ? "" : "s") + ")");
      } else if (words.get(0).equals("--keys")) {
        for (MetadataKey key : runner.keys(words.get(1))) {
          printKey(key, "");
        }
      } else if (words.get(0).equals("--types")) {
        runner.types(words.get(1), parameters).forEach((name, type) -> System.out.println(name + ": " + type));
      } else if (words.get(0).equals("--values")) {
        for (Value value : runner.values(words.get(1), words.get(2), parameters)) {
          System.out.println(value.getId());
        }
      } else {
        Object output = runner.call(words.get(0), parameters);
        Output.print(System.out, runner, output);
      }
    } catch (Throwable e) {
      System.out.println(describe(extension, e));
      status = 1;
    }
    System.out.flush();
    System.exit(status);
  }

  private static void printKey(MetadataKey key, String indent) {
    System.out.println(indent + key.getId() + (key.getDisplayName() == null || key.getDisplayName().equals(key.getId())
        ? "" : "  (" + key.getDisplayName() + ")"));
    key.getChilds().forEach(child -> printKey(child, indent + "  "));
  }

  /** How an error is shown: a module error with its type, else the exception and its causes. */
  public static String describe(Class<?> extension, Throwable e) {
    StringBuilder text = new StringBuilder("ERROR ");
    if (e instanceof ModuleException && ((ModuleException) e).getType() != null) {
      ErrorTypeDefinition<?> type = ((ModuleException) e).getType();
      text.append(namespace(extension)).append(':').append(type.getType()).append(": ");
    } else if (e instanceof ConnectionException) {
      text.append(namespace(extension)).append(":CONNECTIVITY: ");
    }
    text.append(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
    for (Throwable cause = e.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
      text.append("\n  caused by ").append(cause.getClass().getSimpleName()).append(": ").append(cause.getMessage());
    }
    if (!(e instanceof ModuleException || e instanceof ConnectionException) && Boolean.getBoolean("runner.trace")) {
      e.printStackTrace();
    }
    return text.toString();
  }

  private static String namespace(Class<?> extension) {
    Annotation xml = ann(extension, "Xml");
    if (xml != null && !"".equals(attr(xml, "prefix"))) {
      return ((String) attr(xml, "prefix")).toUpperCase();
    }
    Annotation ext = ann(extension, "Extension");
    return ext == null ? extension.getSimpleName().toUpperCase() : ((String) attr(ext, "name")).toUpperCase();
  }
}
