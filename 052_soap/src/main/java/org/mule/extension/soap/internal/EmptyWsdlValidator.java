package org.mule.extension.soap.internal;

import java.io.InputStream;

/**
 * Provides an empty implementation of {@link WsdlValidator} without any functionality.
 */
public class EmptyWsdlValidator implements WsdlValidator {

  /**
   * Accepts every request; no content type, action or payload check runs.
   */
  @Override
  public void validate(InputStream request, String soapAction, String mimeType) {
    // Empty validation
  }
}
