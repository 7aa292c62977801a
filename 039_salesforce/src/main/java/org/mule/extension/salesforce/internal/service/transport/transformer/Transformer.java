/*
 * Contract for converting an input of type E into a result of type R.
 */
package org.mule.extension.salesforce.internal.service.transport.transformer;

import org.mule.extension.salesforce.internal.service.transport.transformer.exception.TransformException;

public interface Transformer<E, R> {

  R transform(E element) throws TransformException;
}
