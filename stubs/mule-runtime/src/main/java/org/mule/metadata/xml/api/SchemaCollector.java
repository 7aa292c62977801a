package org.mule.metadata.xml.api;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the host's collection of XML schemas that an {@link XmlTypeLoader} reads types from. */
public class SchemaCollector {

  private final List<File> schemas = new ArrayList<>();

  public static SchemaCollector getInstance() {
    return new SchemaCollector();
  }

  public SchemaCollector addSchema(File schema) {
    schemas.add(schema);
    return this;
  }

  public List<File> getSchemas() {
    return Collections.unmodifiableList(schemas);
  }
}
