package org.mule.runtime.extension.api.dsql;

/** Stand-in: a literal of a DataSense query; its text is how it is written in the query. */
public interface Value<T> {

  T getValue();
}
