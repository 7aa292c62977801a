package org.mule.metadata.java.api;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.ClassTypeLoader;
import org.mule.metadata.api.annotation.TypeIdAnnotation;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

/** Stand-in: describes Java classes as metadata types, field by field. */
public class JavaTypeLoader implements ClassTypeLoader {

  public static final MetadataFormat JAVA = MetadataFormat.JAVA;

  private final ClassLoader classLoader;

  public JavaTypeLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public Optional<MetadataType> load(String typeIdentifier) {
    try {
      return Optional.of(load(Class.forName(typeIdentifier, false, classLoader)));
    } catch (ClassNotFoundException e) {
      return Optional.empty();
    }
  }

  public MetadataType load(Type type) {
    BaseTypeBuilder builder = BaseTypeBuilder.create(JAVA);
    describe(builder, type, 0);
    return builder.build();
  }

  private void describe(BaseTypeBuilder builder, Type type, int depth) {
    Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
        : type instanceof Class ? (Class<?>) type : Object.class;
    if (CharSequence.class.isAssignableFrom(raw) || raw == char.class || raw == Character.class || raw.isEnum()) {
      // Enums get no enum annotation of their constants here, unlike the library's loader.
      builder.stringType().id(raw.getName());
    } else if (Number.class.isAssignableFrom(raw) || (raw.isPrimitive() && raw != boolean.class)) {
      builder.numberType().id(raw.getName());
    } else if (raw == Boolean.class || raw == boolean.class) {
      builder.booleanType();
    } else if (raw == byte[].class || java.io.InputStream.class.isAssignableFrom(raw)) {
      builder.binaryType();
    } else if (Date.class.isAssignableFrom(raw) || java.time.temporal.Temporal.class.isAssignableFrom(raw)) {
      builder.dateTimeType();
    } else if (Collection.class.isAssignableFrom(raw) || raw.isArray()) {
      Type item = raw.isArray() ? raw.getComponentType()
          : type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
      describe(builder.arrayType().of(), item, depth + 1);
    } else if (Map.class.isAssignableFrom(raw) || raw == Object.class || depth > 4) {
      builder.objectType().open().with(new TypeIdAnnotation(raw.getName()));
    } else {
      ObjectTypeBuilder object = builder.objectType().id(raw.getName());
      for (Class<?> c = raw; c != null && c != Object.class; c = c.getSuperclass()) {
        for (Field field : c.getDeclaredFields()) {
          // bean properties only: no static or transient field, none without a getter
          if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())
              && getter(raw, field)) {
            describe(object.addField().key(field.getName()).value(), field.getGenericType(), depth + 1);
          }
        }
      }
    }
  }

  private static boolean getter(Class<?> type, Field field) {
    String name = Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
    return java.util.Arrays.stream(type.getMethods()).anyMatch(m -> m.getParameterCount() == 0
        && (m.getName().equals("get" + name) || m.getName().equals("is" + name)));
  }

  @Override
  public ClassLoader getClassLoader() {
    return classLoader;
  }
}
