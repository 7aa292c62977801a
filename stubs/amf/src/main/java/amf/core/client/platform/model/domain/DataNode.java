package amf.core.client.platform.model.domain;

/** Stand-in for the model library's data node (a literal value in a spec). */
public abstract class DataNode {
}
