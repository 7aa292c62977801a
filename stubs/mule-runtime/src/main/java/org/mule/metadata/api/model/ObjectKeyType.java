package org.mule.metadata.api.model;

import javax.xml.namespace.QName;

/** Stand-in: the key of an object field. */
public interface ObjectKeyType extends MetadataType {

  QName getName();
}
