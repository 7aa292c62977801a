package org.mule.runtime.api.meta.model;

/** Stand-in for the host's description of an extension's XML DSL: prefix, namespace URI and schema location. */
public class XmlDslModel {

  private final String namespace;
  private final String namespaceUri;
  private final String schemaLocation;

  public XmlDslModel(String namespace, String namespaceUri, String schemaLocation) {
    this.namespace = namespace;
    this.namespaceUri = namespaceUri;
    this.schemaLocation = schemaLocation;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getNamespaceUri() {
    return namespaceUri;
  }

  public String getSchemaLocation() {
    return schemaLocation;
  }
}
