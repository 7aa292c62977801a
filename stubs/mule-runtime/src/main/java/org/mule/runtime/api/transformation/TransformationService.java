package org.mule.runtime.api.transformation;

import org.mule.runtime.api.metadata.DataType;

/** Stand-in: the host's conversion of a value from one data type to another. */
public interface TransformationService {

  Object transform(Object value, DataType valueDataType, DataType requiredDataType);
}
