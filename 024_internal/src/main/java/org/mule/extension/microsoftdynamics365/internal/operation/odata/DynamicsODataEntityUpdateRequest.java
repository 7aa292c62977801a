package org.mule.extension.microsoftdynamics365.internal.operation.odata;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.response.ODataEntityUpdateResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.core.communication.request.cud.ODataEntityUpdateRequestImpl;
import org.apache.olingo.client.core.communication.response.AbstractODataResponse;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.commons.api.http.HttpStatusCode;

/**
 * PATCH (or PUT) of an entity's changed properties, also usable in a batch. A batch reads each part's answer through the
 * response class the request declares, so the request declares its own.
 */
public class DynamicsODataEntityUpdateRequest<E extends ClientEntity> extends ODataEntityUpdateRequestImpl<E> {

  public DynamicsODataEntityUpdateRequest(ODataClient client, HttpMethod method, URI uri, E changes) {
    super(client, method, uri, changes);
  }

  private class UpdateResponse extends AbstractODataResponse implements ODataEntityUpdateResponse<E> {

    private E body;

    private UpdateResponse(ODataClient client, HttpClient httpClient, HttpResponse response) {
      super(client, httpClient, response);
    }

    /**
     * The updated entity when the service sent it back, else null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public E getBody() {
      if (body == null && getStatusCode() != HttpStatusCode.NO_CONTENT.getStatusCode()) {
        try {
          body = (E) odataClient.getReader().readEntity(getRawResponse(), ContentType.parse(getContentType()));
        } catch (Exception e) {
          throw new IllegalStateException(e);
        } finally {
          close();
        }
      }
      return body;
    }
  }
}
