/*
 * Sends a new entity as a POST whose body the client's writer serializes in the request's content
 * type, and wraps the answer in an inner response that reads the entity back only when asked.
 * execute builds the payload, attaches it to the HTTP request, runs it and closes the payload
 * stream whatever happens; getBody parses the answer once and caches it.
 */
package org.mule.extension.microsoftdynamics365.internal.operation.odata;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.commons.io.IOUtils;
import org.apache.olingo.client.core.uri.URIUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.ODataBatchableRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityCreateRequest;
import org.apache.olingo.client.api.communication.response.ODataEntityCreateResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.serialization.ODataSerializerException;
import org.apache.olingo.client.core.communication.request.AbstractODataBasicRequest;
import org.apache.olingo.client.core.communication.response.AbstractODataResponse;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.commons.api.http.HttpStatusCode;

/**
 * POST of a new entity that can also go in a batch; the service answers 204 with the new entity's address in the
 * OData-EntityId header, or with the entity itself.
 */
public class DynamicsODataEntityCreateRequest<E extends ClientEntity>
    extends AbstractODataBasicRequest<ODataEntityCreateResponse<E>>
    implements ODataEntityCreateRequest<E>, ODataBatchableRequest {

  private final E entity;

  public DynamicsODataEntityCreateRequest(ODataClient client, URI uri, E entity) {
    super(client, HttpMethod.POST, uri);
    this.entity = entity;
  }

  @Override
  public ContentType getDefaultFormat() {
    return odataClient.getConfiguration().getDefaultPubFormat();
  }

  @Override
  public InputStream getPayload() {
    try {
      return odataClient.getWriter().writeEntity(entity, ContentType.parse(getContentType()));
    } catch (ODataSerializerException e) {
      // getPayload cannot declare the checked serializer exception, so it is rethrown unchecked;
      // since execute builds the payload first, nothing is sent then.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  @Override
  public ODataEntityCreateResponse<E> execute() {
    InputStream payload = getPayload();
    ((HttpEntityEnclosingRequestBase) request).setEntity(URIUtils.buildInputStreamEntity(odataClient, payload));
    try {
      return new CreateResponse(odataClient, httpClient, doExecute());
    } finally {
      IOUtils.closeQuietly(payload);
    }
  }

  private class CreateResponse extends AbstractODataResponse implements ODataEntityCreateResponse<E> {

    private E body;

    private CreateResponse(ODataClient client, HttpClient httpClient, HttpResponse response) {
      super(client, httpClient, response);
    }

    /**
     * The created entity when the service sent it back, else null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public E getBody() {
      // A 204 has no body, so every call then returns null. Otherwise the first call parses the
      // stream and closes the response, and later calls return the cached entity without reading
      // again.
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
