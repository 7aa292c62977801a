package org.mule.metadata.api;

import java.lang.reflect.Type;

import org.mule.metadata.api.model.MetadataType;

/** Stand-in: loads the type that describes a Java class. */
public interface ClassTypeLoader extends TypeLoader {

  MetadataType load(Type type);

  default ClassLoader getClassLoader() {
    return Thread.currentThread().getContextClassLoader();
  }
}
