package org.mule.metadata.api.model;

import java.util.Arrays;
import java.util.List;

/** Stand-in: the format a metadata type describes (java, json, xml, ...). */
public class MetadataFormat {

  public static final MetadataFormat JAVA = new MetadataFormat("Java", "java", "application/java");
  public static final MetadataFormat JSON = new MetadataFormat("Json", "json", "application/json");
  public static final MetadataFormat XML = new MetadataFormat("Xml", "xml", "application/xml", "text/xml");
  public static final MetadataFormat CSV = new MetadataFormat("Csv", "csv", "application/csv");

  private final String label;
  private final String id;
  private final List<String> validMimeTypes;

  public MetadataFormat(String label, String id, String... validMimeTypes) {
    this.label = label;
    this.id = id;
    this.validMimeTypes = Arrays.asList(validMimeTypes);
  }

  public String getLabel() {
    return label;
  }

  public String getId() {
    return id;
  }

  public List<String> getValidMimeTypes() {
    return validMimeTypes;
  }

  @Override
  public String toString() {
    return id;
  }
}
