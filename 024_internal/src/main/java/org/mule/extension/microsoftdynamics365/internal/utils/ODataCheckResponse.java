package org.mule.extension.microsoftdynamics365.internal.utils;

import org.apache.http.HttpResponse;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.commons.api.ex.ODataError;
import org.apache.olingo.commons.api.http.HttpStatusCode;

/**
 * The check of a batch response: a batch that failed in part still carries each request's own response, which the
 * caller reads; only a refused authorization fails the whole batch.
 */
public enum ODataCheckResponse {

  SINGLETON;

  public void checkResponse(ODataClient client, HttpResponse response, String accept) {
    int status = response.getStatusLine().getStatusCode();
    if (status == HttpStatusCode.UNAUTHORIZED.getStatusCode()) {
      throw new ODataClientErrorException(response.getStatusLine(),
                                          new ODataError().setCode(String.valueOf(status))
                                              .setMessage(response.getStatusLine().getReasonPhrase()));
    }
  }
}
