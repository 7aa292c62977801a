/*
 * Wraps a Dynamics 365 Web API endpoint. It builds the base URL from an endpoint and a version,
 * and offers single-record create, read, update and delete, action calls, raw HTTP calls, batch
 * create, update and delete, and metadata lookups. Most public operations run through execute.
 * execute first stores a bearer token in the default header map given to both clients, then turns
 * thrown exceptions into module error types. Single operations use the simple OData client. Bulk
 * operations build an OData batch on the batch client, wait on its future for at most the read
 * timeout, and turn each response part into a bulk item. Requests rejected before sending get
 * their own error items. The one field written during calls is errorMessageAlreadyRead, which the
 * single-transaction bulk delete resets on each call.
 */
package org.mule.extension.microsoftdynamics365.internal.connection;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.request.ODataBatchableRequest;
import org.apache.olingo.client.api.communication.request.batch.BatchManager;
import org.apache.olingo.client.api.communication.request.batch.ODataBatchRequest;
import org.apache.olingo.client.api.communication.request.batch.ODataBatchResponseItem;
import org.apache.olingo.client.api.communication.request.batch.ODataChangeset;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityCreateRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityUpdateRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataEntityRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRawRequest;
import org.apache.olingo.client.api.communication.response.ODataBatchResponse;
import org.apache.olingo.client.api.communication.response.ODataDeleteResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityCreateResponse;
import org.apache.olingo.client.api.communication.response.ODataResponse;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.http.HttpClientException;
import org.apache.olingo.client.api.uri.URIBuilder;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.odata2.api.batch.BatchException;
import org.apache.olingo.odata2.api.client.batch.BatchSingleResponse;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.mule.extension.microsoftdynamics365.api.utils.rest.InvokeHttpMethod;
import org.mule.extension.microsoftdynamics365.internal.connection.client.DynamicsBatchClient;
import org.mule.extension.microsoftdynamics365.internal.connection.client.DynamicsClient;
import org.mule.extension.microsoftdynamics365.internal.connection.dto.DynamicsBulkItem;
import org.mule.extension.microsoftdynamics365.internal.connection.dto.DynamicsBulkResult;
import org.mule.extension.microsoftdynamics365.internal.connection.dto.ErrorResponse;
import org.mule.extension.microsoftdynamics365.internal.connection.util.DynamicsHttpClientFactory;
import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;
import org.mule.extension.microsoftdynamics365.internal.error.exception.Dynamics365ConnectionException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.Dynamics365Exception;
import org.mule.extension.microsoftdynamics365.internal.error.exception.EntityCreationFailedException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.EntityDisassociationFailedException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.InvalidEntityIDException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.InvalidJSONEncodingException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.InvalidProtocolException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.InvalidURIException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.InvocationFailedException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.JSONParsingException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.LogicalNameNotFoundException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.MissingBoundElementException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.OperationFailedException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.UnauthorizedAccessException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.UnsupportedHTTPMethodException;
import org.mule.extension.microsoftdynamics365.internal.error.exception.handlers.HttpClientExceptionHandler;
import org.mule.extension.microsoftdynamics365.internal.error.exception.handlers.HttpResponseValidator;
import org.mule.extension.microsoftdynamics365.internal.error.exception.handlers.ODataClientErrorExceptionHandler;
import org.mule.extension.microsoftdynamics365.internal.operation.odata.DynamicsODataEntityCreateRequest;
import org.mule.extension.microsoftdynamics365.internal.operation.odata.DynamicsODataEntityUpdateRequest;
import org.mule.extension.microsoftdynamics365.internal.operation.util.OperationUtil;
import org.mule.extension.microsoftdynamics365.internal.utils.URIUtils;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.http.api.HttpConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dynamics365Connection {

	private static final Logger logger = LoggerFactory.getLogger(Dynamics365Connection.class);

	public static final int MAX_PAGE_SIZE = 5000;
	/**
	 * Prefixed to the action name only for bound actions. Unbound calls in doAction use the bare
	 * action name.
	 */
	private static final String NAMESPACE = "Microsoft.Dynamics.CRM.";
	/**
	 * getItemForDelete and addDeletedItem compare exception messages against these two texts. A
	 * match turns the exception into a 400 item, and any other message is rethrown.
	 */
	private static final String ELEMENT_NOT_FOUND_EXCEPTION_MESSAGE = "Expected item not found";
	private static final String NO_ITEM_FOUND_EXCEPTION_MESSAGE = "No item found";

    /**
     * Built once by buildApiEndpoint and always ends with "/", so get can append a relative path
     * directly, as in "timezonelocalizednames".
     */
    private final String apiEndpoint;
	/**
	 * A LinkedHashMap created before both clients, so the same instance is handed to each.
	 * addAccessToken writes the Authorization entry into it before every executed operation.
	 */
	private final Map<String, String> defaultHeaders;
	/**
	 * Shared by get and doAction. retrieve and rawRetrieve create their own mapper per call
	 * instead.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();
	private DynamicsClient simpleClient;
	private DynamicsBatchClient batchClient;
	private DynamicsHttpClientFactory dynamicsHttpClientFactory;
	/**
	 * Read only by getErrorMessage, which parses a failed sub-response body into a map.
	 */
	private final Gson gson = new Gson();
	/**
	 * Written only during deleteMultipleEntitiesAsSingleTransaction. It is reset to false near the
	 * start of that method and set once the first id found in the server error message has been
	 * given the batch status.
	 */
	private Boolean errorMessageAlreadyRead = false;

    /**
     * Only builds local state; no request is sent here, so a wrong endpoint shows up only at
     * validate or at the first operation.
     */
    public Dynamics365Connection(String endpoint, String version, DynamicsHttpClientFactory dynamicsHttpClientFactory)
            throws ConnectionException {

		// Must exist before the two clients are built, because both receive this map.
		defaultHeaders = new LinkedHashMap<>();
		apiEndpoint = buildApiEndpoint(endpoint, version);

		simpleClient = new DynamicsClient(dynamicsHttpClientFactory, defaultHeaders);
		batchClient = new DynamicsBatchClient(dynamicsHttpClientFactory, defaultHeaders);

		this.dynamicsHttpClientFactory = dynamicsHttpClientFactory;
	}

	/**
	 * Every builder is rooted at apiEndpoint, so segments appended by callers land under the
	 * versioned API path.
	 */
	public URIBuilder newURIBuilder() {
		return simpleClient.newURIBuilder(apiEndpoint);
	}

	public DynamicsClient getSimpleClient() {
		return simpleClient;
	}

	public DynamicsBatchClient getBatchClient() {
		return batchClient;
	}

	public String getApiEndpoint() {
		return apiEndpoint;
	}

	public void onAccessTokenExpiredException() {
		
	}

	public String getAccessToken() {
		return null;
	}

	/**
	 * Runs outside execute, so no token is added and no exceptions are mapped here. It appends the
	 * relative path to apiEndpoint, sends a raw GET through the async wrapper, waits for it, and
	 * parses the JSON body into a HashMap. Parse or read failures become JSONParsingException, and
	 * OData errors pass up unchanged.
	 */
	public Map<String, Object> get(String relativePath) {
		try {
			ODataRawRequest requestWrapper = simpleClient.getRetrieveRequestFactory()
					.getRawRequest(URIUtils.getURI(String.format("%s%s", apiEndpoint, relativePath)));

			// The raw request is sent through the async wrapper and its ODataResponse is taken at
			// once, so this call blocks until the body is available.
			return objectMapper.readValue(simpleClient.getAsyncRequestFactory().getAsyncRequestWrapper(requestWrapper)
					.execute().getODataResponse().getRawResponse(), HashMap.class);

		} catch (IOException e) {
			throw new JSONParsingException(e);
		}
	}

	public void disconnect() {
		
	}

	/**
	 * Probes the connection with a plain GET. Only an OData error whose HTTP status is 401 invokes
	 * the expiry hook and is reported as a ConnectionException. Every other failure becomes a
	 * CONNECTIVITY Dynamics365Exception.
	 */
	public void validate() {
		try {
			get("timezonelocalizednames");
		} catch (ODataClientErrorException e) {
			// Only 401 is treated as an expired or invalid credential. Other statuses such as 403
			// or 404 fall to the generic CONNECTIVITY error below.
			if (e.getStatusLine().getStatusCode() == 401) {
				onAccessTokenExpiredException();
				// This exception is thrown from inside a catch clause, so the catch (Exception)
				// below does not catch it and it leaves validate as a ModuleException.
				throw new ModuleException(Dynamics365ErrorType.CONNECTIVITY, new ConnectionException(e));
			}
			throw new Dynamics365Exception(e.getMessage(), Dynamics365ErrorType.CONNECTIVITY);
		} catch (Exception e) {
			throw new Dynamics365Exception(e.getMessage(), Dynamics365ErrorType.CONNECTIVITY);
		}
	}

	private String buildApiEndpoint(String apiEndpoint, String version) {
		return String.format("%s%s%s",
							 apiEndpoint,
							 Optional.of("/").filter(value -> !apiEndpoint.endsWith("/")).orElse(""),
							 Optional.of("api/data")
									 .filter(value -> !apiEndpoint.contains(value))
									 .map(data -> String.format("%s/v%s/", data, version)).orElse(""));
	}

	/**
	 * Throws ConnectionException when getAccessToken returns null. Otherwise it replaces any
	 * earlier Authorization entry in defaultHeaders with "Bearer " plus the token, so each
	 * executed call uses the token current at that moment.
	 */
	protected void addAccessToken() throws ConnectionException {
		String token = Optional
				.ofNullable(getAccessToken())
				.orElseThrow(() -> new ConnectionException(
						"Could not extract field 'accessToken'."));
		defaultHeaders.put("Authorization", String.format("%s%s", "Bearer ", token));
	}

	public DynamicsHttpClientFactory getDynamicsHttpClientFactory() {
		return dynamicsHttpClientFactory;
	}

	/**
	 * The common wrapper for operations. It adds the token, runs the lambda and turns failures
	 * into module exceptions. The handlers return an exception that is then thrown.
	 * ModuleException and AccessTokenExpiredException are rethrown as they are, so nested calls
	 * such as doAction calling invoke are not wrapped twice. Anything else that no earlier branch
	 * matched, including checked exceptions from the lambda, becomes OperationFailedException.
	 */
	public <T> T execute(MicrosoftDynamics365Executable<T> executable) {
		try {
			addAccessToken();

			return executable.execute();
		} catch (HttpClientException exception) {
			throw new HttpClientExceptionHandler().handle(exception, this);
		} catch (ODataClientErrorException exception) {
			throw new ODataClientErrorExceptionHandler().handle(exception, this);
		} catch (Dynamics365ConnectionException exception) {
			// Lambdas turn UnauthorizedAccessException into Dynamics365ConnectionException, and
			// this branch reports it as a CONNECTIVITY error that keeps only the message.
			throw new ModuleException(Dynamics365ErrorType.CONNECTIVITY, new ConnectionException(exception.getMessage()));
		} catch (AccessTokenExpiredException | ModuleException exception) {
			throw exception;
		} catch (Exception exception) {
			throw new OperationFailedException(exception);
		}
	}

	/**
	 * Looks up the entity set name for the logical name, turns the attribute map into a
	 * ClientEntity, applies encoding headers and posts it. The new record id is not read from the
	 * body. It is parsed from a response header value, and a blank value raises
	 * EntityCreationFailedException naming the target URI.
	 */
	public String createEntity(String logicalName, Map<String, Object> attributes, String encoding) {
		return execute(() -> {
			try {
				ClientObjectFactory objectFactory = getSimpleClient().getObjectFactory();

				String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName, this);
				URI uri = newURIBuilder().appendEntitySetSegment(entitySetName).build();

				ClientEntity entity = OperationUtil.getClientEntity(objectFactory, attributes);

				ODataEntityCreateRequest<?> request = new DynamicsODataEntityCreateRequest<>(getSimpleClient(), uri, entity);
				OperationUtil.addHeadersToRequest(encoding, request);
				ODataEntityCreateResponse<?> response = (ODataEntityCreateResponse<?>) request.execute();

				String entityIdHeaderResponseValue = OperationUtil.getEntityIdHeaderValue(response);
				if (StringUtils.isBlank(entityIdHeaderResponseValue)) {
					throw new EntityCreationFailedException(uri);
				}

				// Parse the entity Id from the header
				return OperationUtil.parseEntityIdFromURI(entityIdHeaderResponseValue);
			} catch (UnauthorizedAccessException e) {
				throw new Dynamics365ConnectionException(e.getCause());
			}
		});
	}

	/**
	 * Returns the HTTP status of the DELETE as text, for example "204". Any
	 * IllegalArgumentException in the block, including a malformed id rejected by UUID.fromString,
	 * becomes InvalidEntityIDException.
	 */
	public String deleteEntity(String logicalName, String id) {
		return execute(() -> {
			try {
				String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName, this);
				ODataDeleteResponse response = getSimpleClient().getCUDRequestFactory().getDeleteRequest(
						newURIBuilder().appendEntitySetSegment(entitySetName).appendKeySegment(UUID.fromString(id)).build())
						.execute();

				return String.valueOf(response.getStatusCode());
			} catch (IllegalArgumentException e) {
				throw new InvalidEntityIDException(e);
			}
		});
	}

	/**
	 * GETs entityset(id) and parses the raw body into a map. A null response gives an empty map, a
	 * malformed id gives InvalidEntityIDException and an unreadable body gives
	 * JSONParsingException.
	 */
	public Map<String, Object> retrieve(String logicalName, String id) {
		return execute(() -> {
			try {
				String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName, this);
				URI uri = newURIBuilder().appendEntitySetSegment(entitySetName)
						.appendKeySegment(UUID.fromString(id)).build();

				ODataEntityRequest<ClientEntity> request =
						getSimpleClient().getRetrieveRequestFactory().getEntityRequest(uri);
				ODataRetrieveResponse<ClientEntity> response = request.execute();

                return response != null ?
                		new ObjectMapper().readValue(response.getRawResponse(), HashMap.class) :
                    Collections.emptyMap();

			} catch (IllegalArgumentException e) {
				throw new InvalidEntityIDException(e);
			} catch (IOException e) {
				throw new JSONParsingException(e);
			}
		});
	}

	/**
	 * The record id comes from the input map itself, and the attributes are checked to be a map.
	 * The entity is sent as a PATCH to entityset(id). The lambda returns null only because execute
	 * needs a value.
	 */
	public void updateEntity(String logicalName, Map<String, Object> entityForUpdate, String encoding) {
		execute(() -> {
			try {
				String entityId = OperationUtil.extractEntityId(entityForUpdate);
				Map<String, Object> entityAttributes = OperationUtil.validateAttributes(entityForUpdate, Map.class);
				String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName, this);

				URI uri = getSimpleClient().newURIBuilder(getApiEndpoint()).appendEntitySetSegment(entitySetName).appendKeySegment(UUID.fromString(entityId)).build();
				ClientObjectFactory objectFactory = getSimpleClient().getObjectFactory();

				ClientEntity entity = OperationUtil.getClientEntity(objectFactory, entityAttributes);

				ODataEntityUpdateRequest<?> request = new DynamicsODataEntityUpdateRequest<>(getSimpleClient(), HttpMethod.PATCH, uri, entity);
				OperationUtil.addHeadersToRequest(encoding, request);
				request.execute();

				return null;
			} catch (IllegalArgumentException e) {

				throw new InvalidEntityIDException(e);
			}
		});
	}

	/**
	 * Not wrapped in execute, so the caller supplies any Authorization header, and server errors
	 * pass up unmapped. A null or empty header map adds no custom headers.
	 */
	public Map<String, Object> rawRetrieve(URI uri, Map<String, String> headers) {
		try {
			ODataRawRequest request = getSimpleClient().getRetrieveRequestFactory().getRawRequest(uri);

			if (headers != null && headers.size() > 0) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					request.addCustomHeader(header.getKey(), header.getValue());
				}
			}
			return new ObjectMapper().readValue(request.execute().getRawResponse(), HashMap.class);
		} catch (IOException e) {
			throw new JSONParsingException(e);
		}
	}

    /**
     * Runs a Web API action as a POST and returns invoke's result without its response headers.
     */
    public Map<String, Object> doAction(String actionName,
                                 String boundedEntityType,
                                 String boundedEntityId,
                                 Map<String, Object> relatedEntities,
                                 String encoding) {
	    return execute(() -> {
            boolean isBound = false;
	        boolean isBoundEntityTypePresent = org.apache.commons.lang.StringUtils.isNotEmpty(boundedEntityType);
            boolean isBoundEntityIdPresend = org.apache.commons.lang.StringUtils.isNotEmpty(boundedEntityId);

            // Both bound values present means a bound call. Exactly one present raises
            // MissingBoundElementException, and neither present means an unbound action.
            if (isBoundEntityTypePresent && isBoundEntityIdPresend) {
                isBound = true;
            } else if (!isBoundEntityTypePresent && isBoundEntityIdPresend ||
                    isBoundEntityTypePresent && !isBoundEntityIdPresend) {
                throw new MissingBoundElementException();
            }
            URI location;
            if (isBound) {
                // A malformed id throws IllegalArgumentException here. This lambda does not catch
                // it, so execute turns it into OperationFailedException.
                UUID boundedEntity = UUID.fromString(boundedEntityId);
                // The bound form is entityset(id)/Microsoft.Dynamics.CRM.actionName, for example
                // accounts(id)/Microsoft.Dynamics.CRM.SomeAction.
                location = newURIBuilder().appendEntitySetSegment(boundedEntityType)
                        .appendKeySegment(boundedEntity)
                        .appendActionCallSegment(NAMESPACE + actionName)
                        .build();
            } else {
                location = newURIBuilder().appendActionCallSegment(actionName).build();
            }
            String json;
            try {
                // relatedEntities is the whole request body, serialized as JSON.
                json = objectMapper.writeValueAsString(relatedEntities);
            } catch (JsonProcessingException e) {
                throw new JSONParsingException(e);
            }
            Map<String, Object> invokeResponse = invoke(location.toString(), InvokeHttpMethod.POST, null, json, encoding);
            // Drops the response header map so the caller gets only responseMsg, responseCode and
            // body.
            invokeResponse.remove("headers");
            return invokeResponse;
        });
	}

    /**
     * Sends one plain HTTP request with Apache HttpClient rather than OData. It returns a map with
     * responseMsg, responseCode as text, headers and body. The URI query is encoded first. POST,
     * PUT and PATCH carry json encoded with the given charset, while GET and DELETE send no body.
     */
    public Map<String, Object> invoke(String uri, InvokeHttpMethod httpMethod, Map<String, String> headers, String json, String encoding) {
	    return execute(() -> {
            HttpClient httpclient = null;
            try {
                HttpRequestBase httpRequest;
                URI resource = URIUtils.encodeQuery(uri);
                switch (httpMethod) {
                    case POST:
                        HttpPost httpPost = new HttpPost(resource);
                        httpRequest = httpPost;
                        // An unknown encoding name makes getBytes throw
                        // UnsupportedEncodingException, which becomes
                        // InvalidJSONEncodingException.
                        httpPost.setEntity(new ByteArrayEntity(json.getBytes(encoding)));
                        break;
                    case GET:
                        httpRequest = new HttpGet(resource);
                        break;
                    case PUT:
                        HttpPut httpPut = new HttpPut(resource);
                        httpRequest = httpPut;
                        httpPut.setEntity(new ByteArrayEntity(json.getBytes(encoding)));
                        break;
                    case PATCH:
                        HttpPatch httpPatch = new HttpPatch(resource);
                        httpRequest = httpPatch;
                        httpPatch.setEntity(new ByteArrayEntity(json.getBytes(encoding)));
                        break;
                    case DELETE:
                        httpRequest = new HttpDelete(resource);
                        break;
                    default:
                        throw new UnsupportedHTTPMethodException();
                }

                // Caller headers win. Authorization, Accept and Content-Type get defaults only
                // when the caller map lacks that key, and the caller's own entries are added
                // afterwards. getMetadata relies on this to replace the JSON Accept default with
                // XML.
                Map<String, String> additionalHeaders = Optional.ofNullable(headers).orElseGet(HashMap::new);
                Predicate<String> containsKeyPredicate = additionalHeaders::containsKey;
                // The JSON media type with the given charset. Charset.forName runs only when a
                // default is applied, so an unknown encoding on a GET fails here with a runtime
                // exception that execute maps to OperationFailedException.
                Consumer<String> putConsumer =
                        key -> httpRequest.addHeader(key,
                                                     MediaType.APPLICATION_JSON.withCharset(Charset.forName(encoding)).toString());

                Optional.of("Authorization").filter(containsKeyPredicate.negate())
                        .ifPresent(key -> httpRequest.addHeader(key, String.format("Bearer %s", getAccessToken())));
                Optional.of("Accept").filter(containsKeyPredicate.negate()).ifPresent(putConsumer);
                Optional.of("Content-Type").filter(containsKeyPredicate.negate()).ifPresent(putConsumer);

                for (Map.Entry<String, String> headerEntry : additionalHeaders.entrySet()) {
                    httpRequest.addHeader(headerEntry.getKey(), headerEntry.getValue());
                }

                // A new HttpClient is obtained from the factory on each call and closed after it.
                httpclient = getSimpleClient().getConfiguration().getHttpClientFactory().create(null, null);
                HttpResponse response = httpclient.execute(httpRequest);
                // The status is checked before any result map is built, so a rejected response
                // produces no partial map.
                HttpResponseValidator.validate(response, this);

                Map<String, Object> mapResponse = new HashMap<>();
                mapResponse.put("responseMsg", response.getStatusLine().getReasonPhrase());
                mapResponse.put("responseCode", String.valueOf(response.getStatusLine().getStatusCode()));

                Map<String, String> allHeaders = new LinkedHashMap<>();

                // Headers are copied in response order. A repeated header name keeps only its last
                // value, because later puts overwrite earlier ones.
                for (Header allHeader : Optional.ofNullable(response.getAllHeaders()).orElse(new Header[0])) {
                    allHeaders.put(allHeader.getName(), allHeader.getValue());
                }

                mapResponse.put("headers", allHeaders);
                // The body is decoded as UTF-8 whatever encoding was passed. A response with no
                // entity gives "".
                mapResponse.put("body", Optional.ofNullable(response.getEntity()).map(this::getString).orElse(""));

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
                // Runs on success and on failure. httpclient is still null when the failure
                // happens before the factory call.
                getSimpleClient().getConfiguration().getHttpClientFactory().close(httpclient);
            }
        });
	}

    /**
     * Used only for response bodies in invoke. A read failure is reported as
     * InvalidJSONEncodingException.
     */
    private String getString(HttpEntity entity) {
        try {
            return EntityUtils.toString(entity, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new InvalidJSONEncodingException(e);
        }
    }

	/**
	 * Creates many records in one batch posted to apiEndpoint. Each create targets the entity set
	 * URI. continueOnError is written into the shared batch client configuration, so it stays in
	 * effect for later batch calls until the next one sets it. BatchException from parsing becomes
	 * PARSE_ERROR, with a fixed text when it has no message. A failed or timed-out wait becomes
	 * TIMEOUT.
	 */
	public DynamicsBulkResult<Map<String, Object>> createMultipleEntities(String logicalName,
																   List<Map<String, Object>> attributesList,
																   boolean useSingleTransaction,
																   String encoding,
																   boolean continueOnError) {
		return execute(() -> {
			try {
				DynamicsBulkResult<Map<String, Object>> createMultipleEntitiesResponse;

				DynamicsBatchClient bulkClient = getBatchClient();

				bulkClient.getConfiguration().setContinueOnError(continueOnError);

				String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName, this);

				URI uri = bulkClient.newURIBuilder(getApiEndpoint()).appendEntitySetSegment(entitySetName).build();

				ODataBatchRequest request = bulkClient.getBatchRequestFactory().getBatchRequest(getApiEndpoint());
				BatchManager payloadManager = request.payloadManager();

				if (useSingleTransaction) {
					createMultipleEntitiesResponse =
							createMultipleEntitiesAsSingleTransaction(attributesList, encoding, uri, payloadManager);
				} else {
					// On multiple transactions, responses are mapped one by one and errors are handled accordingly
					createMultipleEntitiesResponse =
							createMultipleEntitiesAsMultipleTransactions(attributesList, encoding, uri, payloadManager);
				}

				return createMultipleEntitiesResponse;
			} catch (UnauthorizedAccessException e) {
				throw new Dynamics365ConnectionException(e.getCause());
			} catch (BatchException e) {
				throw new ModuleException(e.getMessage() != null ? e.getMessage() : "Unable to parse batch request!",
										  Dynamics365ErrorType.PARSE_ERROR);
			} catch (ExecutionException | TimeoutException e) {
				throw new ModuleException(Dynamics365ErrorType.TIMEOUT, e);
			}
		});
	}

	/**
	 * Each create gets its own changeset, so the server can fail one without undoing the others.
	 * The raw multipart body is parsed with the OData v2 EntityProvider into a flat list of single
	 * responses, which addItems pairs with the requests by position.
	 */
	private DynamicsBulkResult<Map<String, Object>> createMultipleEntitiesAsMultipleTransactions(List<Map<String, Object>> attributesList,
																							  String encoding,
																							  URI uri,
																							  BatchManager payloadManager)
			throws InterruptedException, ExecutionException, TimeoutException, BatchException {

		for (Map<String, Object> entityAttributes : attributesList) {
			ODataChangeset changeset = payloadManager.addChangeset();
			changeset.addRequest(OperationUtil.createEntityForBatchRequest(getBatchClient(), uri, entityAttributes, encoding));
		}

		Future<ODataBatchResponse> oDataBatchResponseFuture = payloadManager.getAsyncResponse();
		// Waits at most getReadTimeout milliseconds; a slower server raises TimeoutException.
		ODataBatchResponse batchResponse = oDataBatchResponseFuture.get(getReadTimeout(), TimeUnit.MILLISECONDS);

		List<BatchSingleResponse> batchResponses =
				EntityProvider.parseBatchResponse(batchResponse.getRawResponse(),
												  batchResponse.getContentType());

		DynamicsBulkResult.BulkOperationResultBuilder<Map<String, Object>> builder = DynamicsBulkResult.builder();

		addItems(batchResponses, builder, attributesList);

		return builder.build();
	}

	/**
	 * All creates share one changeset, so the server applies them together. The body's first item
	 * is that changeset, and each payload in order pulls the next response from it.
	 */
	private DynamicsBulkResult<Map<String, Object>> createMultipleEntitiesAsSingleTransaction(List<Map<String, Object>> attributesList,
																							  String encoding, URI uri, BatchManager payloadManager)
			throws InterruptedException, ExecutionException, TimeoutException {

		ODataChangeset changeset = payloadManager.addChangeset();

		for (Map<String, Object> entityAttributes : attributesList) {
			changeset.addRequest(OperationUtil.createEntityForBatchRequest(getBatchClient(), uri, entityAttributes,
																		   encoding));
		}

		Future<ODataBatchResponse> oDataBatchResponseFuture = payloadManager.getAsyncResponse();
		ODataBatchResponse batchResponse = oDataBatchResponseFuture.get(getReadTimeout(), TimeUnit.MILLISECONDS);

		DynamicsBulkResult.BulkOperationResultBuilder<Map<String, Object>> builder = DynamicsBulkResult.builder();

		Iterator<ODataBatchResponseItem> iter = batchResponse.getBody();
		ODataResponse oDataResponse = null;
		// Only the first body item is read, since only one changeset was added. An empty body
		// throws NoSuchElementException here, which execute maps to OperationFailedException.
		ODataBatchResponseItem responseEntity = iter.next();
		for (Map<String, Object> itemPayload : attributesList) {
			// The returned response is passed back in, so a later failure can fall back on the
			// last response that was read.
			oDataResponse = getoDataResponse(batchResponse, builder, responseEntity, oDataResponse, itemPayload);
		}

		return builder.build();
	}

	/**
	 * Pairs response i with request i. Requests beyond the response count get a default item. For
	 * example, 5 requests and 3 responses give items 0 to 2 from responses and items 3 and 4 as
	 * defaults. Responses must not outnumber requests, since get and subList would then throw.
	 */
	private void addItems(List<BatchSingleResponse> batchResponses,
						  DynamicsBulkResult.BulkOperationResultBuilder<Map<String, Object>> builder,
						  List<Map<String, Object>> batchRequests) {
		for (int i = 0; i < batchResponses.size(); i++) {
			builder.addItem(OperationUtil.getBulkItem(batchResponses.get(i), batchRequests.get(i)));
		}

		// Processing unprocessed requests
		List<Map<String, Object>> unprocessedBatchRequests =
				batchRequests.subList(batchResponses.size(), batchRequests.size());
		for (Map<String, Object> unprocessedBatchRequest : unprocessedBatchRequests) {
			builder.addItem(OperationUtil.getDefaultBulkItem(unprocessedBatchRequest));
		}
	}

	/**
	 * Returns the response it read, or the incoming one when next() itself failed. Any failure
	 * adds an error item through processErrorFromServer instead of stopping the loop.
	 */
	private ODataResponse getoDataResponse(ODataBatchResponse batchResponse,
											DynamicsBulkResult.BulkOperationResultBuilder<Map<String, Object>> builder,
											ODataBatchResponseItem responseEntity, ODataResponse oDataResponse,
											Map<String, Object> itemPayload) {
		try {
			oDataResponse = responseEntity.next();
			builder.addItem(OperationUtil.getBulkItem(oDataResponse, itemPayload));
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			processErrorFromServer(batchResponse, builder, itemPayload, oDataResponse);
		}
		return oDataResponse;
	}

	/**
	 * Same batch flow as createMultipleEntities, but each payload must carry its own id. Payloads
	 * that cannot form an update request are reported as 400 items rather than sent. No
	 * BatchException branch is needed here, because no v2 batch parsing is done.
	 */
	public DynamicsBulkResult<Map<String, Object>> updateMultipleEntities(String logicalName,
                                                           List<Map<String, Object>> attributesList,
                                                           boolean useSingleTransaction,
                                                           String encoding,
                                                           boolean continueOnError) {
		return execute(() -> {
			try {

				getBatchClient().getConfiguration().setContinueOnError(continueOnError);

				String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName, this);
				ODataBatchRequest request = getBatchClient().getBatchRequestFactory().getBatchRequest(getApiEndpoint());
				BatchManager payloadManager = request.payloadManager();

				DynamicsBulkResult<Map<String, Object>> updateMultipleEntitiesResponse;

				if (useSingleTransaction) {
					updateMultipleEntitiesResponse =
							updateMultipleEntitiesAsSingleTransaction(attributesList, encoding, entitySetName,
																	  payloadManager);
				} else {
					// On multiple transactions, responses are mapped one by one and errors are handled accordingly
					updateMultipleEntitiesResponse =
							updateMultipleEntitiesAsMultipleTransactions(attributesList, encoding, entitySetName,
																		 payloadManager);
				}

				return updateMultipleEntitiesResponse;
			} catch (UnauthorizedAccessException e) {
				throw new Dynamics365ConnectionException(e.getCause());
			} catch (ExecutionException | TimeoutException e) {
				throw new ModuleException(Dynamics365ErrorType.TIMEOUT, e);
			}
		});

	}

	/**
	 * Building a request can fail on a missing id, bad attributes or a non-UUID id. Such a payload
	 * is recorded as rejected and never added to the batch, so the response iterator is advanced
	 * only for sent payloads and stays aligned with them.
	 */
	private DynamicsBulkResult<Map<String, Object>> updateMultipleEntitiesAsMultipleTransactions(List<Map<String, Object>> attributesList,
																							   String encoding,
																							   String entitySetName,
																							   BatchManager payloadManager)
			throws InterruptedException, ExecutionException, TimeoutException {

		List<Map<String, Object>> rejectedRequests = new LinkedList<>();

		for (Map<String, Object> entityForUpdate : attributesList) {
			updateRequest(entitySetName, payloadManager, rejectedRequests, entityForUpdate, encoding);
		}

		Future<ODataBatchResponse> oDataBatchResponseFuture = payloadManager.getAsyncResponse();
		ODataBatchResponse batchResponse = oDataBatchResponseFuture.get(getReadTimeout(), TimeUnit.MILLISECONDS);

		DynamicsBulkResult.BulkOperationResultBuilder<Map<String, Object>> builder = DynamicsBulkResult.builder();

		Iterator<ODataBatchResponseItem> iter = batchResponse.getBody();

		for (Map<String, Object> entityAttributes : attributesList) {
			// contains uses map equality. Removing the entry after use lets two equal payloads
			// each use one rejected entry.
			boolean isRejected = rejectedRequests.contains(entityAttributes);
			if (isRejected) {
				ODataResponse oDataResponse = new ErrorResponse(400, "This entity was rejected for update. " +
						"Please check you provided all the required fields.");
				builder.addItem(OperationUtil.getBulkItem(oDataResponse,
														  entityAttributes));
				rejectedRequests.remove(entityAttributes);
			} else {
				parseResponse(batchResponse, builder, iter, entityAttributes);
			}
		}
		return builder.build();
	}

	/**
	 * All or nothing. Every payload is checked first. If any is rejected, no request is sent and
	 * finalizeBody is called instead. For example, with three payloads where the second lacks an
	 * id, the items are "Other requests were already rejected", "rejected", and "Other requests
	 * were already rejected".
	 */
	private DynamicsBulkResult<Map<String, Object>> updateMultipleEntitiesAsSingleTransaction(List<Map<String, Object>> attributesList,
																							   String encoding,
																							   String entitySetName,
																							   BatchManager payloadManager)
			throws InterruptedException, ExecutionException, TimeoutException {

		ODataBatchResponse batchResponse = null;
		List<Map<String, Object>> rejectedRequests = new LinkedList<>();


		for (Map<String, Object> entityAttributes : attributesList) {
			// Uses the same checks that getBatchRequestForUpdate applies, so the decision is known
			// before any changeset exists.
			extractAndValidate(rejectedRequests, entityAttributes);
		}

		if (CollectionUtils.isEmpty(rejectedRequests)) {
			ODataChangeset changeset = payloadManager.addChangeset();

			for (Map<String, Object> entityAttributes : attributesList) {
				changeset.addRequest(getBatchRequestForUpdate(entitySetName, entityAttributes, encoding));
			}

			Future<ODataBatchResponse> oDataBatchResponseFuture = payloadManager.getAsyncResponse();

			batchResponse = oDataBatchResponseFuture.get(getReadTimeout(), TimeUnit.MILLISECONDS);
		} else {
			payloadManager.finalizeBody();
		}

		boolean noResponse = (batchResponse == null);
		DynamicsBulkResult.BulkOperationResultBuilder<Map<String, Object>> builder = DynamicsBulkResult.builder();

		ODataResponse oDataResponse;

		ODataBatchResponseItem responseEntity = null;

		if (!noResponse) {
			// Only one changeset was added, so only the first body item is read.
			Iterator<ODataBatchResponseItem> iter = batchResponse.getBody();
			responseEntity = iter.next();
		}

		oDataResponse = null;

		for (Map<String, Object> itemPayload : attributesList) {
			boolean isRejected = rejectedRequests.contains(itemPayload);
			if (isRejected) {
				oDataResponse = new ErrorResponse(400, "This entity was rejected. " +
						"Please check you provided the required fields.");
				builder.addItem(OperationUtil.getBulkItem(oDataResponse, itemPayload));
				rejectedRequests.remove(itemPayload);

			} else if (noResponse) {
				oDataResponse = new ErrorResponse(400, "Other requests were already rejected! " +
						"No request was made to the server.");
				builder.addItem(OperationUtil.getBulkItem(oDataResponse, itemPayload));

			} else {
				oDataResponse = getResponse(batchResponse, builder, responseEntity, oDataResponse, itemPayload);
			}
		}
		return builder.build();
	}

	/**
	 * For the one-changeset-per-request layout, it reads the next changeset and then its single
	 * response. A runtime failure produces an item built from the whole batch response instead.
	 */
	private void parseResponse(ODataBatchResponse batchResponse,
						 DynamicsBulkResult.BulkOperationResultBuilder<Map<String, Object>> builder,
						 Iterator<ODataBatchResponseItem> iter,
						 Map<String, Object> itemPayload) {
		try {
			ODataBatchResponseItem responseEntity = iter.next();
			ODataResponse oDataResponse = responseEntity.next();
			builder.addItem(OperationUtil.getBulkItem(oDataResponse,
					  itemPayload));
		} catch (RuntimeException e) {
			logger.debug(e.getMessage(), e);
			ODataResponse oDataResponse = new ErrorResponse(batchResponse);
			builder.addItem(OperationUtil.getBulkItem(oDataResponse,
					  itemPayload));
		}
	}

	/**
	 * A request is added only when it was built without an exception. Otherwise the payload is
	 * recorded as rejected and the batch goes on without it.
	 */
	private void updateRequest(String entitySetName, BatchManager payloadManager,
							   List<Map<String, Object>> rejectedRequests,
							   Map<String, Object> entityForUpdate,
							   String encoding) {
		try {
			ODataBatchableRequest updateRequest = getBatchRequestForUpdate(entitySetName, entityForUpdate, encoding);
			ODataChangeset changeset = payloadManager.addChangeset();
			changeset.addRequest(updateRequest);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			rejectedRequests.add(entityForUpdate);
		}
	}

	/**
	 * Same pull-one-response logic as getoDataResponse, used by the single-transaction update.
	 */
	private ODataResponse getResponse(ODataBatchResponse batchResponse,
							  DynamicsBulkResult.BulkOperationResultBuilder<Map<String, Object>> builder,
							  ODataBatchResponseItem responseEntity,
							  ODataResponse oDataResponse,
							  Map<String, Object> itemPayload) {
		try {
			oDataResponse = responseEntity.next();
			builder.addItem(OperationUtil.getBulkItem(oDataResponse, itemPayload));
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			processErrorFromServer(batchResponse, builder, itemPayload, oDataResponse);
		}
		return oDataResponse;
	}

	/**
	 * Adds the payload to rejectedRequests when id extraction, attribute validation or UUID
	 * parsing throws. Nothing is sent from here.
	 */
	private void extractAndValidate(List<Map<String, Object>> rejectedRequests, Map<String, Object> entityAttributes) {
		try {
			String entityId = OperationUtil.extractEntityId(entityAttributes);
			OperationUtil.validateAttributes(entityAttributes, Map.class);

			//ID must have UUID format.
			UUID.fromString(entityId);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			rejectedRequests.add(entityAttributes);
		}
	}

	/**
	 * Deletes records by id in one batch. The single-transaction path checks the ids itself. The
	 * multiple-transaction path collects rejected ids while building requests and, unless
	 * continueOnError is set, stops adding requests after the first rejection.
	 */
	public DynamicsBulkResult<String> deleteMultipleEntities(String logicalName,
                                              List<String> ids,
                                              boolean useSingleTransaction,
                                              boolean continueOnError) {

		return execute(() -> {
			try {
				getBatchClient().getConfiguration().setContinueOnError(continueOnError);
				List<String> rejectedRequests = new LinkedList<>();

				String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName, this);
				ODataBatchRequest request = getBatchClient().getBatchRequestFactory().getBatchRequest(getApiEndpoint());
				BatchManager payloadManager = request.payloadManager();
				// Always null when passed on. The single-transaction method fills in its own copy
				// of the parameter.
				ODataBatchResponse batchResponse = null;

				DynamicsBulkResult<String> deleteMultipleEntitiesResponse;

				if (useSingleTransaction) {
					deleteMultipleEntitiesResponse =
							deleteMultipleEntitiesAsSingleTransaction(ids, entitySetName, payloadManager, batchResponse);
				} else {
					deleteMultipleEntitiesResponse =
							deleteMultipleEntitiesAsMultipleTransactions(ids, rejectedRequests, entitySetName,
																		 payloadManager, continueOnError);
				}

				return deleteMultipleEntitiesResponse;
			} catch (UnauthorizedAccessException e) {
				throw new Dynamics365ConnectionException(e.getCause());
			} catch (ExecutionException | TimeoutException e) {
				throw new ModuleException(Dynamics365ErrorType.TIMEOUT, e);
			}
		});
	}

	/**
	 * Ids whose request cannot be built get a 400 item saying the UUID format is wrong. The other
	 * ids are matched in order to the next changeset in the response.
	 */
	private DynamicsBulkResult<String> deleteMultipleEntitiesAsMultipleTransactions(List<String> ids,
																					List<String> rejectedRequests,
																					String entitySetName,
																					BatchManager payloadManager,
																					boolean continueOnError)
			throws InterruptedException, ExecutionException, TimeoutException {

		// With continueOnError false and ids [a, bad, c], a is added, bad is rejected, and c is
		// built but not added. The response loop still calls addDeletedItem for c, and its catch
		// branches cover the case where no response part exists for it.
		for (String entityId : ids) {
			updateAfterDelete(rejectedRequests, entitySetName, payloadManager, entityId, continueOnError);
		}

		Future<ODataBatchResponse> oDataBatchResponseFuture = payloadManager.getAsyncResponse();
		ODataBatchResponse batchResponse = oDataBatchResponseFuture.get(getReadTimeout(), TimeUnit.MILLISECONDS);

		DynamicsBulkResult.BulkOperationResultBuilder<String> builder = DynamicsBulkResult.builder();

		Iterator<ODataBatchResponseItem> iter = batchResponse.getBody();

		for (String itemPayload : ids) {
			boolean isRejected = rejectedRequests.contains(itemPayload);
			if (isRejected) {
				ODataResponse oDataResponse = new ErrorResponse(400, "The ID for this request was rejected. " +
						"The ID must have the UUID format.");
				builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
				rejectedRequests.remove(itemPayload);
			} else {
				addDeletedItem(batchResponse, builder, iter, itemPayload);
			}
		}

		return builder.build();
	}

	/**
	 * All or nothing, as in the single-transaction update. Any non-UUID id means no request is
	 * sent. Rejected ids get a UUID-format item, and the rest get a "Some delete requests were
	 * rejected" item.
	 */
	private DynamicsBulkResult<String> deleteMultipleEntitiesAsSingleTransaction(List<String> ids,
																				 String entitySetName,
																				 BatchManager payloadManager,
																				 ODataBatchResponse batchResponse)
			throws InterruptedException, ExecutionException, TimeoutException {

		List<String> rejectedRequests = new LinkedList<>();

		for (String entityId : ids) {
			fromString(rejectedRequests, entityId);
		}

		if (CollectionUtils.isEmpty(rejectedRequests)) {
			ODataChangeset changeset = payloadManager.addChangeset();

			for (String entityId : ids) {
				changeset.addRequest(OperationUtil.deleteEntityForBatchRequest(getBatchClient(),
																			   getApiEndpoint(),
																			   entitySetName, entityId));
			}

			Future<ODataBatchResponse> oDataBatchResponseFuture = payloadManager.getAsyncResponse();

			batchResponse = oDataBatchResponseFuture.get(getReadTimeout(), TimeUnit.MILLISECONDS);
		} else {
			payloadManager.finalizeBody();
		}

		boolean noResponse = (batchResponse == null);
		DynamicsBulkResult.BulkOperationResultBuilder<String> builder = DynamicsBulkResult.builder();
		ODataBatchResponseItem responseEntity = null;

		if (!noResponse) {
			Iterator<ODataBatchResponseItem> iter = batchResponse.getBody();
			responseEntity = iter.next();
		}

		Optional<String> errorMessage = Optional.empty();
		// Reset before the loop so that the set-once rule below applies anew on each call.
		errorMessageAlreadyRead = false;

		if (batchResponse != null) {
			// Only a batch status of 400 or more can give a message. getErrorMessage reads the
			// first sub-response through a new getBody call.
			errorMessage = getErrorMessage(batchResponse);
		}

		for (String itemPayload : ids) {

			ODataResponse oDataResponse = null;
			boolean isRejected = rejectedRequests.contains(itemPayload);

			if (isRejected) {
				oDataResponse = new ErrorResponse(400, "The ID for this request was rejected. " +
						"The ID must have the UUID format.");
				builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
				rejectedRequests.remove(itemPayload);

			} else if (noResponse) {
				oDataResponse = new ErrorResponse(400, "Some delete requests were rejected because the ID " +
						"was missing or not well formatted.");
				builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));

			} else if (errorMessage.isPresent() &&
					errorMessage.get().contains(itemPayload) &&
					!errorMessageAlreadyRead) {

				// errorMessageAlreadyRead is a field that is set here and cleared at the start of
				// each call, so only the first id found in a server error message gets the batch
				// status, once per call.
				errorMessageAlreadyRead = true;
				oDataResponse = new ErrorResponse(batchResponse.getStatusCode(),
												  batchResponse.getStatusMessage());
				builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));

			} else {
				getItemForDelete(batchResponse, builder, responseEntity, oDataResponse, itemPayload);
			}
		}
		return builder.build();
	}

	/**
	 * Reads the next response from the shared changeset. Empty-iterator exceptions carrying the
	 * two known messages become a 400 item, and other IllegalStateException or
	 * NoSuchElementException messages are rethrown to execute. Assigning oDataResponse changes
	 * only this method's copy, so the caller's variable stays null.
	 */
	private void getItemForDelete(ODataBatchResponse batchResponse,
								   DynamicsBulkResult.BulkOperationResultBuilder<String> builder,
								   ODataBatchResponseItem responseEntity,
								   ODataResponse oDataResponse,
								   String itemPayload) {
		try {
			oDataResponse = responseEntity.next();
			builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
		} catch (IllegalStateException | NoSuchElementException exception) {
			if (!ELEMENT_NOT_FOUND_EXCEPTION_MESSAGE.equals(exception.getMessage())
					&& !NO_ITEM_FOUND_EXCEPTION_MESSAGE.equals(exception.getMessage())) {
				// Thrown from inside a catch clause, so the RuntimeException catch below does not
				// catch it again.
				throw exception;
			}
			oDataResponse = new ErrorResponse(400, "Some delete requests were rejected because the ID " +
					"was missing or not well formatted.");
			builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));

		} catch (RuntimeException e) {
			logger.debug(e.getMessage(), e);
			processErrorFromServer(batchResponse, builder, itemPayload, oDataResponse);
		}
	}

	/**
	 * Used when each id has its own changeset. An unexpected exception gives an item carrying the
	 * whole batch status and message.
	 */
	private void addDeletedItem(ODataBatchResponse batchResponse,
						  DynamicsBulkResult.BulkOperationResultBuilder<String> builder,
						  Iterator<ODataBatchResponseItem> iter,
						  String itemPayload) {
		try {
			ODataBatchResponseItem responseEntity = iter.next();
			ODataResponse oDataResponse = responseEntity.next();
			builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
		} catch (IllegalStateException | NoSuchElementException exception) {
			if (!ELEMENT_NOT_FOUND_EXCEPTION_MESSAGE.equals(exception.getMessage())
					&& !NO_ITEM_FOUND_EXCEPTION_MESSAGE.equals(exception.getMessage())) {
				throw exception;
			}
			ODataResponse oDataResponse = new ErrorResponse(400, "Some delete requests were rejected because the ID " +
					"was missing or not well formatted.");
			builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			ODataResponse oDataResponse = new ErrorResponse(batchResponse.getStatusCode(),
															batchResponse.getStatusMessage());
			builder.addItem(getBulkItemForDelete(oDataResponse, itemPayload));
		}
	}

	/**
	 * Builds the delete request even when it will not be added, so a bad id is still recorded as
	 * rejected. After one rejection with continueOnError false, later valid ids are left out of
	 * the batch.
	 */
	private void updateAfterDelete(List<String> rejectedRequests,
								   String entitySetName,
								   BatchManager payloadManager,
								   String entityId,
								   boolean continueOnError) {
		try {
			ODataBatchableRequest updateRequest = OperationUtil.deleteEntityForBatchRequest(getBatchClient(),
																							getApiEndpoint(),
																							entitySetName, entityId);
			if (continueOnError || rejectedRequests.isEmpty()) {
				ODataChangeset changeset = payloadManager.addChangeset();
				changeset.addRequest(updateRequest);
			}
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			rejectedRequests.add(entityId);
		}
	}

	/**
	 * Only checks the UUID form. Any exception, including a null id, adds the id to
	 * rejectedRequests.
	 */
	private void fromString(List<String> rejectedRequests, String entityId) {
		try {
			UUID.fromString(entityId);
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage(), e);
			rejectedRequests.add(entityId);
		}
	}

	/**
	 * Success means exactly 204. A status of 400 or more attaches an exception holding the raw
	 * body, or the status message when there is no body. A failed item gets the status message,
	 * and a successful one gets the payload parsed as its record id. For example, 404 gives an
	 * unsuccessful item with an exception, and 200 gives an unsuccessful item with no exception.
	 */
	private DynamicsBulkItem.BulkItemBuilder<String> getBulkItemForDelete(ODataResponse item, String payload) {
		boolean isSuccesful = item.getStatusCode() == 204;
		DynamicsBulkItem.BulkItemBuilder<String> bulkItemBuilder = DynamicsBulkItem.builder();
		bulkItemBuilder.setSuccessful(isSuccesful);
		bulkItemBuilder.setPayload(payload);

		int statusCode = item.getStatusCode();

		bulkItemBuilder.setStatusCode(String.valueOf(item.getStatusCode()));

		if (statusCode >= HttpConstants.HttpStatus.BAD_REQUEST.getStatusCode()) {
			InputStream odataRawResponse = item.getRawResponse();

			if (odataRawResponse != null) {
				bulkItemBuilder.setException(new Exception(IOUtils.toString(odataRawResponse)));
			} else {
				bulkItemBuilder.setException(new Exception(item.getStatusMessage()));
			}
		}
		//With Bulk Delete success means 204
		if (isSuccesful) {
			bulkItemBuilder.setRecordId(UUID.fromString(payload));
		} else {
			bulkItemBuilder.setMessage(item.getStatusMessage());
		}

		return bulkItemBuilder;
	}

	/**
	 * Acts only when the batch status is 400 or more. It reads the first response of the first
	 * changeset and expects a JSON body shaped like {"error":{"message":...}}, returning that
	 * message, or nothing when that response has no such body.
	 */
	private Optional<String> getErrorMessage(ODataBatchResponse batchResponse) {

		if (batchResponse.getStatusCode() >= HttpConstants.HttpStatus.BAD_REQUEST.getStatusCode()) {
			Iterator<ODataBatchResponseItem> responseItem = batchResponse.getBody();
			ODataBatchResponseItem responseEntity = responseItem.next();
			if (responseEntity.hasNext()) {
				ODataResponse oDataResponse = responseEntity.next();
				String exceptionMessage = null;
				String errorMessage;

				// When the sub-response is below 400, exceptionMessage stays null, Gson returns
				// null for it, and the method returns empty.
				if (Integer.parseInt(String.valueOf(oDataResponse.getStatusCode())) >= HttpConstants.HttpStatus.BAD_REQUEST.getStatusCode()) {
					InputStream odataRawResponse = oDataResponse.getRawResponse();
					if (odataRawResponse != null) {
						exceptionMessage = IOUtils.toString(odataRawResponse);
					}
				}

				Type resultType = new TypeToken<Map<String, Object>>() {
				}.getType();
				Map<String, Object> responseMessage = gson.fromJson(exceptionMessage, resultType);
				// A response without an error body has no message to match the ids against.
				if (responseMessage == null || responseMessage.get("error") == null) {
					return Optional.empty();
				}
				// Assumes "error" holds a JSON object. A missing "message" gives the text "null".
				Map<String, Object> error = (Map<String, Object>) responseMessage.get("error");
				errorMessage = String.valueOf(error.get("message"));
				return Optional.of(errorMessage);
			}
		}
		return Optional.empty();
	}

	/**
	 * Removes links from one record. The input carries the record id plus a list of navigation
	 * property names, and each name becomes a DELETE on entityset(id)/name/$ref in a single
	 * changeset. Any part with a status other than 204 raises EntityDisassociationFailedException.
	 * A malformed id throws from UUID.fromString before anything is sent.
	 */
	public void disassociateEntities(String logicalName, Map<String, Object> attributes) {
		execute(() -> {
			try {
				String entityId = OperationUtil.extractEntityId(attributes);
				List<String> entityAttributes = OperationUtil.validateAttributes(attributes, List.class);
				String entitySetName = OperationUtil.getEntitySetNameByLogicalName(logicalName, this);
				ODataBatchRequest request = getBatchClient().getBatchRequestFactory().getBatchRequest(getApiEndpoint());
				BatchManager payloadManager = request.payloadManager();
				ODataChangeset changeset = payloadManager.addChangeset();
				for (String relatedEntityKey : entityAttributes) {
					changeset.addRequest(getBatchClient().getCUDRequestFactory().getDeleteRequest(getBatchClient()
							.newURIBuilder(getApiEndpoint()).appendEntitySetSegment(entitySetName)
							.appendKeySegment(UUID.fromString(entityId)).appendNavigationSegment(relatedEntityKey)
							.appendRefSegment().build()));
				}
				Future<ODataBatchResponse> oDataBatchResponseFuture = payloadManager.getAsyncResponse();
				ODataBatchResponse batchResponse = oDataBatchResponseFuture.get(getReadTimeout(), TimeUnit.MILLISECONDS);
				Iterator<ODataBatchResponseItem> batchResponseIterator = batchResponse.getBody();
				ODataBatchResponseItem deleteChangesetResponse = batchResponseIterator.next();
				while (deleteChangesetResponse.hasNext()) {
					// The cast relies on every part being a delete response, which holds because
					// only delete requests were added.
					ODataDeleteResponse deleteResponse = (ODataDeleteResponse) deleteChangesetResponse.next();
					if (deleteResponse.getStatusCode() != 204) {
						throw new EntityDisassociationFailedException();
					}
				}

				return null;
			} catch (UnauthorizedAccessException e) {
				throw new Dynamics365ConnectionException(e.getCause());
			} catch (ExecutionException | TimeoutException e) {
				throw new ModuleException(Dynamics365ErrorType.TIMEOUT, e);
			}
		});
	}

	/**
	 * Throws on a missing id, invalid attributes or a non-UUID id. The multiple-transaction update
	 * turns that into a rejection, and the single-transaction path runs the same checks first in
	 * extractAndValidate.
	 */
	private ODataBatchableRequest getBatchRequestForUpdate(String entitySetName,
															  Map<String, Object> entityForUpdate,
															  String encoding) {
		ODataClient client = getBatchClient();

		String entityId = OperationUtil.extractEntityId(entityForUpdate);
		Map<String, Object> entityAttributes = OperationUtil.validateAttributes(entityForUpdate, Map.class);

		URI uri = client.newURIBuilder(getApiEndpoint()).appendEntitySetSegment(entitySetName)
				.appendKeySegment(UUID.fromString(entityId)).build();
		ClientObjectFactory objectFactory = client.getObjectFactory();
		ClientEntity entity = OperationUtil.getClientEntity(objectFactory, entityAttributes);
		DynamicsODataEntityUpdateRequest<ClientEntity> request =
				new DynamicsODataEntityUpdateRequest<>(client, HttpMethod.PATCH, uri, entity);

		OperationUtil.addHeadersToRequest(encoding, request);

		return request;
	}

	/**
	 * A batch status other than 200 is reported for the item. Otherwise the last sub-response read
	 * is used. The orElse argument is built in both cases, because Java evaluates it before the
	 * call.
	 */
	private <T> void processErrorFromServer(ODataBatchResponse entireBatch, DynamicsBulkResult.BulkOperationResultBuilder<T> builder,
											T itemPayload,
											ODataResponse lastOdataBatchResponse) {
		builder.addItem(OperationUtil.getBulkItem(Optional.of(entireBatch)
														  .filter(batch -> batch.getStatusCode() != 200)
														  .map(ErrorResponse::new)
														  .orElse(new ErrorResponse(lastOdataBatchResponse)),
												  itemPayload));
	}

	/**
	 * The HTTP client's socket timeout in milliseconds bounds every batch wait. 0 is read as
	 * 30000, and any other value such as 60000 is used as it is.
	 */
	private int getReadTimeout() {
		int readTimeout = getDynamicsHttpClientFactory().getReqConfig().getSocketTimeout();

		return readTimeout != 0 ? readTimeout : 30_000;
	}

	/**
	 * Metadata reads go through execute so that they get the token and the error mapping that get
	 * alone lacks.
	 */
	public Map<String, Object> getEntityTypes() {
		return execute(() -> get("EntityDefinitions?$select=LogicalName"));
	}

	public Map<String, Object> getLogicalNames(String... additionalFieldsToSelect) {
		return execute(() -> {
			// A null array returns null. Arguments ("a", "b") select "LogicalName,a,b". A call
			// with no arguments selects "LogicalName" alone.
			if (additionalFieldsToSelect != null) {
				StringJoiner path = new StringJoiner(",");
				path.add("LogicalName");
				for (String fieldToSelect : additionalFieldsToSelect) {
					path.add(fieldToSelect);
				}
				return get("EntityDefinitions?$select=" + path.toString());
			}

			return null;
		});
	}

	public Map<String, Object> getEntityAttributesByLogicalName(String entityLogicalName) {
		// The logical name is placed inside quotes, so "account" asks for
		// "EntityDefinitions(LogicalName='account')/Attributes".
		return execute(() -> get(String.format("EntityDefinitions(LogicalName='%s')/Attributes", entityLogicalName)));
	}

	public Map<String, Object> getEntitySetNames() {
		return execute(() -> get("EntityDefinitions?$select=EntitySetName"));
	}

	/**
	 * Calls invoke with GET on apiEndpoint + "$metadata". The XML Accept entry replaces the JSON
	 * default, while Content-Type keeps the JSON default. Unlike doAction, the response headers
	 * are kept in the result.
	 */
	public Map<String, Object> getMetadata(String encoding) {
		return execute(() -> {
			Map<String, String> headers = new HashMap<>();
			headers.put("Accept", MediaType.APPLICATION_XML.toString());

			return invoke(String.format("%s$metadata", getApiEndpoint()), InvokeHttpMethod.GET, headers, null, encoding);
		});
	}

	/**
	 * Only the text before the first "?" is compared, ignoring case. For example,
	 * "accounts?$top=1" is matched against EntitySetName "accounts". A name without "?" makes
	 * substring throw once any definition is checked. A missing or blank LogicalName gives
	 * LogicalNameNotFoundException.
	 */
	public String getLogicalNameByEntitySetName(String entitySetName) {
		return execute(() -> Optional
				.ofNullable((String) ((List<Map<String, Object>>) get("EntityDefinitions/?$select=LogicalName,EntitySetName")
						.get("value")).stream()
						.filter(value -> entitySetName.substring(0, entitySetName.indexOf("?"))
								.equalsIgnoreCase((String) value.get("EntitySetName")))
						.map(value -> value.get("LogicalName"))
						.findFirst()
						.orElse(null))
				.filter(org.apache.commons.lang.StringUtils::isNotBlank)
				.orElseThrow(() -> new LogicalNameNotFoundException(entitySetName)));
	}
}
