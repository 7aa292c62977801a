/*
 * Sends requests to the Dynamics 365 Web API and turns each response into a map. doAction checks
 * the optional bound entity, builds the action URI through the connection's URI builder, and posts
 * the parameters as JSON through invoke. invoke gets an HTTP client from the connection's client
 * factory on every call, fills in any default headers the caller did not supply, and maps status,
 * headers and body into "responseMsg", "responseCode", "headers" and "body". The same factory
 * closes the client in a finally block, so no client outlives a single call.
 */
package org.mule.extension.microsoftdynamics365.internal.service;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.mule.connectors.commons.template.service.DefaultConnectorService;
import org.mule.extension.microsoftdynamics365.api.utils.rest.InvokeHttpMethod;
import org.mule.extension.microsoftdynamics365.internal.config.Dynamics365Configuration;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.error.exception.InvalidJSONEncodingException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.InvalidProtocolException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.InvalidURIException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.InvocationFailedException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.MissingBoundElementException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.UnauthorizedAccessException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.UnsupportedHTTPMethodException;
import org.mule.runtime.api.metadata.MediaType;

public class Dynamics365CustomAPIServiceImpl
        extends DefaultConnectorService<Dynamics365Configuration, Dynamics365Connection>
        implements Dynamics365CustomAPIService {

    public Dynamics365CustomAPIServiceImpl(Dynamics365Configuration config,
                                           Dynamics365Connection connection) {
        super(config, connection);
    }

    @Override
    public Map<String, Object> doAction(String actionName, String boundedEntityType, String boundedEntityId, Map<String, Object> relatedEntities) {

        // Type and id must be given together. Both non-empty makes a bound call, both empty makes
        // an unbound call, and exactly one (for example a type with an empty id) raises
        // MissingBoundElementException.
        boolean isBound = false;
        boolean isBoundEntityTypePresent = StringUtils.isNotEmpty(boundedEntityType);
        boolean isBoundEntityIdPresend = StringUtils.isNotEmpty(boundedEntityId);
        if (isBoundEntityTypePresent && isBoundEntityIdPresend) {
            isBound = true;
        } else if ((!isBoundEntityTypePresent && isBoundEntityIdPresend) ||
                (isBoundEntityTypePresent && !isBoundEntityIdPresend)){
            throw new MissingBoundElementException();
        }

        URI location;
        if (isBound) {
            // A non-UUID id makes UUID.fromString throw IllegalArgumentException before any
            // request is sent.
            UUID boundedEntity = UUID.fromString(boundedEntityId);
            // The path is built in order: entity set, then the key of that record, then the
            // action.
            location = getConnection().newURIBuilder().appendEntitySetSegment(boundedEntityType).appendKeySegment(boundedEntity).appendActionCallSegment(actionName).build();
        } else {
            location = getConnection().newURIBuilder().appendActionCallSegment(actionName).build();
        }

        JSONObject json = new JSONObject();
        // relatedEntities becomes the JSON request body, so it must not be null, because putAll
        // reads every entry.
        json.putAll(relatedEntities);

        // Null headers let invoke add its default Authorization, Accept and Content-Type headers.
        Map<String, Object> invokeResponse = invoke(location.toString(), InvokeHttpMethod.POST, null, json.toString());
        // Actions return only the status and body, so the response headers are dropped here.
        invokeResponse.remove("headers");

        return invokeResponse;
    }

    @Override
    public Map<String, Object> invoke(String uri, InvokeHttpMethod httpMethod, Map<String, String> headers, String json) {
        // Declared outside the try so the finally block can hand it back to the factory.
        HttpClient httpclient = null;
        try {
            Map<String, Object> mapResponse = new HashMap<>();
            httpclient = getConnection().getSimpleClient().getConfiguration().getHttpClientFactory()
                                        .create(null, null);

            // A malformed string throws MalformedURLException, an IOException, and so ends up as
            // InvocationFailedException.
            URL url = new URL(uri);
            // The multi-argument URI constructor quotes characters that are illegal in the path or
            // query, such as spaces. The fragment is dropped.
            URI resource = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null);

            final HttpRequestBase request;

            // Only POST, PUT and PATCH attach the json argument as a body. GET and DELETE ignore
            // it, which is why getMetadata can pass null.
            switch (httpMethod) {
                case POST:
                    HttpPost httpPost = new HttpPost(resource);
                    // The body is encoded as UTF-8.
                    httpPost.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
                    request = httpPost;
                    break;
                case GET:
                    HttpGet httpGet = new HttpGet(resource);
                    request = httpGet;
                    break;
                case PUT:
                    HttpPut httpPut = new HttpPut(resource);
                    httpPut.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
                    request = httpPut;
                    break;
                case PATCH:
                    HttpPatch httpPatch = new HttpPatch(resource);
                    httpPatch.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
                    request = httpPatch;
                    break;
                case DELETE:
                    HttpDelete httpDelete = new HttpDelete(resource);
                    request = httpDelete;
                    break;
                default:
                    throw new UnsupportedHTTPMethodException();
            }

            // Null caller headers are treated as an empty map, so every default below is added.
            Map<String, String> additionalHeaders = Optional.ofNullable(headers).orElseGet(HashMap::new);
            Predicate<String> containsKeyPredicate = additionalHeaders::containsKey;

            // Default headers are only added when the caller did not supply them
            Consumer<String> putConsumer = key -> request.addHeader(key, MediaType.APPLICATION_JSON.toString());
            // A default is skipped only when the caller's map has exactly that key, because
            // HashMap.containsKey is case-sensitive.
            Optional.of("Authorization").filter(containsKeyPredicate.negate()).ifPresent(key -> request.addHeader(key,
                    String.format("Bearer %s", getConnection().getAccessToken())));
            Optional.of("Accept").filter(containsKeyPredicate.negate()).ifPresent(putConsumer);
            Optional.of("Content-Type").filter(containsKeyPredicate.negate()).ifPresent(putConsumer);

            // Caller headers are appended after the defaults. addHeader adds rather than replaces.
            for (Map.Entry<String, String> headerEntry : additionalHeaders.entrySet()) {
                request.addHeader(headerEntry.getKey(), headerEntry.getValue());
            }

            HttpResponse response = httpclient.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();
            // Only 401 becomes an exception. Every other status, including 4xx and 5xx errors,
            // comes back in the map for the caller to inspect.
            if (statusCode == 401) {
                throw new UnauthorizedAccessException();
            }

            mapResponse.put("responseMsg", response.getStatusLine().getReasonPhrase());
            // The status code is stored as a string, for example "204".
            mapResponse.put("responseCode", String.valueOf(response.getStatusLine().getStatusCode()));

            Map<String, String> allHeaders = new LinkedHashMap<>();

            // If a header name repeats, the last value wins in the map. The LinkedHashMap keeps
            // the order in which each name first appeared.
            for (Header allHeader : Optional.ofNullable(response.getAllHeaders()).orElse(new Header[0])) {
                allHeaders.put(allHeader.getName(), allHeader.getValue());
            }

            mapResponse.put("headers", allHeaders);
            // The body is decoded as UTF-8, or is "" when the response has no entity. A read
            // failure becomes InvalidJSONEncodingException.
            mapResponse.put("body", Optional.ofNullable(response.getEntity())
                                            .map(entity -> {
                                                try {
                                                    return EntityUtils.toString(entity, StandardCharsets.UTF_8.name());
                                                } catch (IOException e) {
                                                    throw new InvalidJSONEncodingException(e);
                                                }
                                            })
                                            .orElse(""));
            return mapResponse;
        } catch (UnsupportedEncodingException e) {
            throw new InvalidJSONEncodingException(e);
        } catch (ClientProtocolException e) {
            throw new InvalidProtocolException(e);
        } catch (URISyntaxException e) {
            throw new InvalidURIException(uri, e);
        } catch (IOException e) {
            throw new InvocationFailedException(e);
        } finally {
            // Runs on success and on every exception, including UnauthorizedAccessException, so
            // the client is always released.
            getConnection().getSimpleClient().getConfiguration().getHttpClientFactory().close(httpclient);
        }
    }
}
