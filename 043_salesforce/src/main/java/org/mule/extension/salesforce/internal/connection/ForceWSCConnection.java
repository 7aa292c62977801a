/*
 * Runs caller-supplied commands over pooled Salesforce partner, metadata and bulk connections, an
 * Apex client and a plain HTTP client, and turns library faults into module errors. Each execute
 * method checks out one connection, replaces its session id with the OAuth access token when an
 * authorization state exists, applies the read timeout and any SOAP headers, runs the command, and
 * checks the connection back in inside a finally block. The four services are built around this
 * object at construction, and a keep-alive task is scheduled then too. disconnect cancels that
 * task and closes all three pools, so it must be called once the connection is retired.
 */
package org.mule.extension.salesforce.internal.connection;

import static com.sforce.soap.partner.fault.FaultCode.INVALID_SESSION_ID;
import static java.lang.String.format;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.joining;
import static org.apache.commons.lang.StringUtils.removeStart;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.CONNECTIVITY;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.INVALID_INPUT;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.LIMIT_EXCEEDED;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.NOT_FOUND;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.TIMEOUT;
import static org.mule.extension.salesforce.internal.error.exception.service.ExceptionMessages.relatesToTokenExpiration;
import static org.mule.extension.salesforce.internal.model.exception.handling.BulkApiV1ErrorMappingType.InvalidSessionId;
import static org.mule.extension.salesforce.internal.model.exception.handling.BulkApiV1ErrorMappingType.getSalesforceErrorType;
import static org.mule.extension.salesforce.internal.model.exception.handling.BulkApiV1ErrorMappingType.valueOf;

import com.sforce.async.AsyncApiException;
import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidFieldFault;
import com.sforce.soap.partner.fault.InvalidIdFault;
import com.sforce.soap.partner.fault.InvalidNewPasswordFault;
import com.sforce.soap.partner.fault.InvalidOldPasswordFault;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.SoapFaultException;
import com.sun.xml.ws.fault.ServerSOAPFaultException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.mule.extension.salesforce.api.param.ProxyConfiguration;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.executable.SalesforceApexRestExecutable;
import org.mule.extension.salesforce.internal.connection.executable.SalesforceApexSoapExecutable;
import org.mule.extension.salesforce.internal.connection.executable.SalesforceBulkExecutable;
import org.mule.extension.salesforce.internal.connection.executable.SalesforceMetadataExecutable;
import org.mule.extension.salesforce.internal.connection.executable.SalesforcePartnerExecutable;
import org.mule.extension.salesforce.internal.connection.pooling.BulkConnectionPool;
import org.mule.extension.salesforce.internal.connection.pooling.MetadataConnectionPool;
import org.mule.extension.salesforce.internal.connection.pooling.PartnerConnectionPool;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.error.exception.service.handlers.IOExceptionHandler;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.SoapCallException;
import org.mule.extension.salesforce.internal.service.ApexService;
import org.mule.extension.salesforce.internal.service.ApexServiceImpl;
import org.mule.extension.salesforce.internal.service.BulkService;
import org.mule.extension.salesforce.internal.service.BulkServiceImpl;
import org.mule.extension.salesforce.internal.service.CoreService;
import org.mule.extension.salesforce.internal.service.CoreServiceImpl;
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.extension.salesforce.internal.service.MetadataServiceImpl;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.streaming.BayeuxParameters;
import org.mule.extension.salesforce.internal.service.streaming.SessionControl;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;
import org.mule.extension.salesforce.internal.service.streaming.persistence.StreamingObjectStore;
import org.mule.extension.salesforce.internal.service.streaming.persistence.StreamingObjectStoreImpl;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.connectivity.oauth.AuthorizationCodeState;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the basic Partner Connection for Salesforce
 *
 */
public class ForceWSCConnection implements SalesforceConnection {

  private static final Logger logger = LoggerFactory.getLogger(ForceWSCConnection.class);

  /**
   * Matched case-insensitively against a SoapCallException message to report a missing Apex
   * operation as NOT_FOUND.
   */
  private static final String EXCEPTION_MESSAGE_NO_OPERATION_AVAILABLE = "No operation available";

  private final ProxyConfiguration proxyConfiguration;
  private final String userName;
  /**
   * Session id as given at construction; the per-call session overrides below use the OAuth access
   * token instead and never change this field.
   */
  private final String sessionId;
  private final PartnerConnectionPool partnerConnectionPool;
  private final MetadataConnectionPool metadataConnectionPool;
  private final BulkConnectionPool bulkConnectionPool;
  private final ApexClient apexClient;

  private final Double apiVersion;

  private final String baseUrl;

  /**
   * Starts empty and is handed out mutable by its getter; nothing in this class writes to it.
   */
  private Map<String, Map<String, String>> referencedParams;
  /**
   * Null when no authorization state was supplied, and every token-expiry check below requires it
   * to be non-null before raising AccessTokenExpiredException.
   */
  private final String resourceOwnerId;
  /**
   * Source of the access token that is copied onto each connection before a command runs.
   */
  private AuthorizationCodeState authorizationCodeState;

  private final HttpClient httpClient;
  private final ApexService apexService;
  private final BulkService bulkService;
  private final CoreService coreService;
  private final MetadataService metadataService;

  private final Scheduler keepAliveScheduler;
  /**
   * Kept so disconnect can cancel the periodic keep-alive.
   */
  private final ScheduledFuture<?> keepAliveFuture;

  /**
   * Creates the connection and schedules its keep-alive task.
   *
   * @param apiVersion Salesforce API version
   * @param userName The user name for the Salesforce connection.
   * @param proxyConfiguration The proxy configuration for the Salesforce connection.
   */
  public ForceWSCConnection(Double apiVersion, String userName, ProxyConfiguration proxyConfiguration, ApexClient apexClient,
                            String sessionId, String baseUrl, PartnerConnectionPool partnerConnectionPool,
                            BulkConnectionPool bulkConnectionPool, MetadataConnectionPool metadataConnectionPool,
                            HttpClient httpClient, Scheduler keepAliveScheduler,
                            AuthorizationCodeState authorizationCodeState) {
    this.baseUrl = baseUrl;
    this.userName = userName;
    this.proxyConfiguration = proxyConfiguration;
    this.sessionId = sessionId;
    this.partnerConnectionPool = partnerConnectionPool;
    this.bulkConnectionPool = bulkConnectionPool;
    this.apiVersion = apiVersion;
    this.metadataConnectionPool = metadataConnectionPool;
    this.apexClient = apexClient;
    referencedParams = new HashMap<>();
    this.httpClient = httpClient;
    // Each service receives this partly built object; the remaining fields below are assigned
    // before the constructor returns.
    this.coreService = new CoreServiceImpl(this);
    this.apexService = new ApexServiceImpl(this);
    this.bulkService = new BulkServiceImpl(this);
    this.metadataService = new MetadataServiceImpl(this);
    this.keepAliveScheduler = keepAliveScheduler;
    // First run comes 800 seconds after scheduling and then every 800 seconds, long after the
    // authorization fields below are set.
    this.keepAliveFuture = keepAliveScheduler
        .scheduleAtFixedRate(new KeepAliveRunnable(this), 800L, 800L, TimeUnit.SECONDS);

    // Without an OAuth state the owner id stays null, which turns off the token-expiry translation
    // in every handler.
    this.resourceOwnerId = authorizationCodeState != null ? authorizationCodeState.getResourceOwnerId() : null;
    this.authorizationCodeState = authorizationCodeState;
  }

  public String getUserName() {
    return userName;
  }

  public Double getApiVersion() {
    return apiVersion;
  }

  public Map<String, Map<String, String>> getReferencedParams() {
    return referencedParams;
  }

  @Override
  public String getSessionId() {
    return sessionId;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  /**
   * Only local resources are released: the keep-alive is cancelled first, interrupting a run in
   * progress, then its scheduler is stopped, then the three pools are closed.
   */
  public void disconnect() {
    logger
        .info("Disconnect will be automatically performed by server. All good!");
    keepAliveFuture.cancel(true);
    keepAliveScheduler.stop();
    partnerConnectionPool.closePool();
    metadataConnectionPool.closePool();
    bulkConnectionPool.closePool();
  }

  @Override
  public void validate() {
    // A server timestamp request with a zero read timeout serves as the liveness check; any
    // exception it throws fails validation.
    coreService.getServerTimestamp(new ReadTimeoutParams(0, TimeUnit.SECONDS));
  }

  /**
   * @return resource owner ID associated with this connection.
   * Returns null if no OAuth dance has been executed.
   */
  public String getResourceOwnerId() {
    return resourceOwnerId;
  }

  /**
   * @return The APEX service implementation.
   */
  @Override
  public ApexService getApexService() {
    return apexService;
  }

  /**
   * @return The BULK service implementation.
   */
  @Override
  public BulkService getBulkService() {
    return bulkService;
  }

  /**
   * @return The CORE service implementation.
   */
  @Override
  public CoreService getCoreService() {
    return coreService;
  }

  /**
   * @return The METADATA service implementation.
   */
  @Override
  public MetadataService getMetadataService() {
    return metadataService;
  }

  /**
   * Executes a Salesforce Partner command using the connection associated to this client
   * and does the translation between SOAP exceptions and Salesforce exceptions.
   *
   * @param executable the command pattern to execute
   * @param headers optional SOAP headers for this request.
   *        If null, these headers are not used.
   * @param <T> the expected type of the return value
   * @return the execution result
   */
  public <T> T executeOverPartnerClient(SalesforcePartnerExecutable<T> executable,
                                        Map<String, Object> headers, ReadTimeoutParams readTimeout) {
    // The connection belongs to this call until the finally block returns it to the pool.
    PartnerConnection partnerConnection = partnerConnectionPool.checkOut();
    try {

      // Must come before the command runs so the request carries the current access token rather
      // than the pooled connection's token.
      setSessionIdForPartnerConnection(partnerConnection);
      // The timeout is converted to milliseconds and cast to int; for example 30 seconds becomes
      // 30000.
      partnerConnection.getConfig().setReadTimeout((int) readTimeout.getReadTimeoutUnit().toMillis(readTimeout.getReadTimeout()));
      SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, headers);
      T executionResult = executable.execute(partnerConnection);
      // Puts the timeout back to zero before the connection returns to the pool; this line is
      // reached only when the command returns normally.
      partnerConnection.getConfig().setReadTimeout(0);
      return executionResult;
    } catch (InvalidFieldFault | InvalidSObjectFault | InvalidIdFault e) {
      throw new ModuleException(e.getExceptionMessage(), INVALID_INPUT, e);
    } catch (UnexpectedErrorFault exception) {
      // The handler always throws; the return only lets the generic type check.
      return handleUnexpectedErrorFault(exception, resourceOwnerId);
    } catch (ConnectionException e) {
      // Dispatches on the concrete fault type; see handleConnectionExceptionTree.
      return handleConnectionExceptionTree(e, resourceOwnerId);
    } catch (Exception e) {
      // Anything else, including runtime exceptions thrown by the command itself, is wrapped in a
      // SalesforceException.
      throw new SalesforceException(e.getMessage(), e);
    } finally {
      // Runs on success and on every failure, so the pool always gets its connection back.
      partnerConnectionPool.checkIn(partnerConnection);
    }
  }

  /**
   * Unlike the SOAP variant, exceptions from the command propagate untranslated.
   */
  public <T> T executeOverApexRestClient(SalesforceApexRestExecutable<T> executable) {
    setSessionIdForApex();
    return executable.execute(apexClient);
  }

  public <T> T executeOverApexSoapClient(SalesforceApexSoapExecutable<T> executable) {
    try {
      setSessionIdForApex();
      return executable.execute(apexClient);
    } catch (SoapCallException e) {
      // Server SOAP faults are classified in order: token expiry, invalid session, missing
      // operation, then everything else as INVALID_INPUT.
      if (e.getCause() instanceof ServerSOAPFaultException) {
        final String exceptionMessage = e.getCause().getMessage();

        if (relatesToTokenExpiration(exceptionMessage) && resourceOwnerId != null) {
          throw new AccessTokenExpiredException(resourceOwnerId);
        }

        final String cause = e.getCause().toString();
        // The fault code name is stripped of its "fns:" prefix (left unchanged if absent) and
        // searched for in the cause text.
        if (cause.contains(removeStart(INVALID_SESSION_ID.toString(), "fns:"))) {
          // An invalid session is reported as CONNECTIVITY wrapped in a runtime
          // ConnectionException.
          throw new ModuleException(exceptionMessage, CONNECTIVITY,
                                    new org.mule.runtime.api.connection.ConnectionException(e));
        }
        // Checks the outer exception's message, not the cause's message used in the error text.
        if (e.getMessage().toLowerCase().contains(EXCEPTION_MESSAGE_NO_OPERATION_AVAILABLE.toLowerCase())) {
          throw new ModuleException(exceptionMessage, NOT_FOUND, e);
        }
        throw new ModuleException(exceptionMessage + " Cause " + cause, INVALID_INPUT, e);
      } else if (ExceptionUtils.getRootCause(e) instanceof SocketTimeoutException) {
        throw new ModuleException(e.getMessage(), TIMEOUT, e);
      } else {
        throw new SalesforceException(e.getMessage(), e);
      }
    }
  }


  /**
   * Executes a Salesforce Bulk command using the connection associated to this client
   * and does the translation between Bulk exceptions and Salesforce exceptions.
   *
   * @param executable the command pattern to execute
   * @param headers optional SOAP headers for this request. If null, these headers are not used.
   * @param <T> the expected type of the return value
   * @return the execution result
   */
  public <T> T executeOverBulkClient(SalesforceBulkExecutable<T> executable, Map<String, Object> headers,
                                     ReadTimeoutParams readTimeout) {
    // Same check-out, session, timeout and header sequence as the partner path, with the
    // connection returned in the finally block.
    BulkConnection bulkConnection = bulkConnectionPool.checkOut();
    try {
      setSessionIdForBulkConnection(bulkConnection);
      bulkConnection.getConfig().setReadTimeout((int) readTimeout.getReadTimeoutUnit().toMillis(readTimeout.getReadTimeout()));
      SalesforceUtils.addHeadersToBulkConnection(bulkConnection, headers);
      T executionResult = executable.execute(bulkConnection);
      bulkConnection.getConfig().setReadTimeout(0);
      return executionResult;
    } catch (AsyncApiException e) {
      final String exceptionMessage = e.getExceptionMessage();
      final String exceptionCode = e.getExceptionCode().toString();
      if (relatesToTokenExpiration(exceptionMessage) && resourceOwnerId != null) {
        throw new AccessTokenExpiredException(resourceOwnerId);
      }
      // An INVALID_SESSION_ID code maps to CONNECTIVITY before the generic code lookup is tried.
      if (InvalidSessionId.equals(valueOf(exceptionCode))) {
        throw new ModuleException(exceptionMessage, CONNECTIVITY,
                                  new org.mule.runtime.api.connection.ConnectionException(e));
      }
      // When the code has a mapped error type, that type is raised with the raw code as message;
      // unmapped codes fall through to SalesforceException.
      if (null != getSalesforceErrorType(exceptionCode)) {
        throw new ModuleException(exceptionCode, getSalesforceErrorType(exceptionCode), e);
      }
      throw new SalesforceException(e.getMessage(), e);
    } finally {
      bulkConnectionPool.checkIn(bulkConnection);
    }
  }

  /**
   * Sends a requests using an authenticated connection using the provided parameters.
   *
   * @param uri the target URI.
   * @param method The HTTP method
   * @param requestBody the requests body.
   * @param headers headers map.
   * @param cookies cookies map.
   * @param readTimeout the request's read timeout.
   */
  public HttpResponse send(String uri, HttpConstants.Method method, InputStream requestBody, Map<String, String> headers,
                           Map<String, String> cookies, ReadTimeoutParams readTimeout) {
    // Cookies are merged into a single Cookie header, e.g. {a=1, b=2} becomes "a=1;b=2" in map
    // iteration order; headers is written to directly, so callers passing cookies must pass a
    // mutable non-null headers map, which is modified.
    if (cookies != null && !cookies.isEmpty()) {
      headers.put("Cookie", ((Map<String, String>) ofNullable(cookies).orElseGet(HashMap::new)).entrySet().stream()
          .map(cookie -> format("%s=%s", cookie.getKey(), cookie.getValue()))
          .collect(joining(";")));
    }

    // A null headers map yields an empty header set.
    MultiMap<String, String> requestHeaders =
        ofNullable(headers).map(MultiMap::new).orElseGet(MultiMap::new);

    HttpResponse response = null;
    try {
      // A null body is sent as an empty entity; the read timeout is converted to milliseconds as
      // in the executors.
      response =
          httpClient.send(HttpRequest.builder().method(method).uri(uri)
              .entity(ofNullable(requestBody).<HttpEntity>map(InputStreamHttpEntity::new).orElseGet(EmptyHttpEntity::new))
              .headers(requestHeaders).build(),
                          (int) readTimeout
                              .getReadTimeoutUnit()
                              .toMillis(readTimeout
                                  .getReadTimeout()),
                          true, null);
      // Only 2xx counts as success: 200 through 299 pass, while 199 or 300 are rejected.
      if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {

        final HttpEntity httpEntity = response.getEntity();
        // The whole response body is read into the error text; with no entity the text shows
        // "null".
        final InputStream responseStream = httpEntity != null ? httpEntity.getContent() : null;

        // The status code is passed to the handler so it can choose the error from it.
        throw new IOExceptionHandler(resourceOwnerId, response.getStatusCode())
            .handle(new IOException(format("Invalid status code: %d, response body: %s", response.getStatusCode(),
                                           responseStream != null ? IOUtils.toString(responseStream) : null)));
      }
      return response;
    } catch (IOException e) {
      // Transport failures carry no status code, so null is passed.
      throw new IOExceptionHandler(resourceOwnerId, null).handle(e);
    } catch (TimeoutException e) {
      throw new ModuleException(e.getMessage(), TIMEOUT, e);
    }
  }

  public <T> T executeOverMetadataClient(SalesforceMetadataExecutable<T> executable, Map<String, Object> headers,
                                         ReadTimeoutParams readTimeout) {
    // Same sequence as the partner path, but without the specific input-fault catches.
    MetadataConnection metadataConnection = metadataConnectionPool.checkOut();
    try {
      setSessionIdForMetadataConnection(metadataConnection);
      metadataConnection.getConfig().setReadTimeout((int) readTimeout.getReadTimeoutUnit().toMillis(readTimeout.getReadTimeout()));
      SalesforceUtils.addHeadersToMetadataConnection(metadataConnection, headers);
      T executionResult = executable.execute(metadataConnection);
      metadataConnection.getConfig().setReadTimeout(0);
      return executionResult;
    } catch (ConnectionException e) {
      // UnexpectedErrorFault is still classified here through the tree dispatcher.
      return handleConnectionExceptionTree(e, resourceOwnerId);
    } catch (Exception e) {
      throw new SalesforceException(e.getMessage(), e);
    } finally {
      metadataConnectionPool.checkIn(metadataConnection);
    }
  }

  @Override
  public StreamingClient createStreamingClient(Long bufferSize, SessionControl sessionControl,
                                               SchedulerService schedulerService) {
    // Streaming parameters come from this connection's base URL, API version and user name plus
    // the caller's buffer size.
    return new StreamingClient(proxyConfiguration, new BayeuxParameters(baseUrl, apiVersion, userName, bufferSize),
                               sessionControl, schedulerService);
  }

  @Override
  public StreamingObjectStore createStreamingObjectStore(ObjectStoreManager objectStoreManager, LockFactory lockFactory) {
    // The lock is named after the user name, so stores created for the same user share one lock
    // name.
    return new StreamingObjectStoreImpl(userName, objectStoreManager, lockFactory.createLock(getUserName()));
  }

  /**
   * Checks run from most to least specific and the first match wins; each handler always throws.
   */
  private static <T> T handleConnectionExceptionTree(ConnectionException e, String resourceOwnerId) {
    if (e instanceof UnexpectedErrorFault) {
      return handleUnexpectedErrorFault((UnexpectedErrorFault) e, resourceOwnerId);
    }
    if (e instanceof InvalidNewPasswordFault || e instanceof InvalidOldPasswordFault) {
      // Both password faults are read through ApiFault for their code and message.
      return handleInvalidPasswordFault(((ApiFault) e).getExceptionCode(), ((ApiFault) e).getExceptionMessage());
    }
    if (e instanceof SoapFaultException) {
      return handleSoapFaultException((SoapFaultException) e, resourceOwnerId);
    }
    return handleConnectionException(e, resourceOwnerId);
  }

  /**
   * Order matters: token expiry is checked before the session-id code, so an expired OAuth token
   * is reported for refresh rather than as CONNECTIVITY.
   */
  private static <T> T handleUnexpectedErrorFault(UnexpectedErrorFault e, String resourceOwnerId) {
    final String exceptionMessage = e.getExceptionMessage();
    final ExceptionCode exceptionCode = e.getExceptionCode();
    if (relatesToTokenExpiration(exceptionMessage) && resourceOwnerId != null) {
      throw new AccessTokenExpiredException(resourceOwnerId);
    }
    if (ExceptionCode.INVALID_SESSION_ID.equals(exceptionCode)) {
      throw new ModuleException(exceptionMessage, CONNECTIVITY, new org.mule.runtime.api.connection.ConnectionException(e));
    }
    // Mutual-authentication and limit failures get their own error types without a wrapped cause.
    if (ExceptionCode.MUTUAL_AUTHENTICATION_FAILED.equals(exceptionCode)) {
      throw new ModuleException(exceptionMessage, SalesforceErrorType.MUTUAL_AUTHENTICATION_FAILED);
    }
    if (ExceptionCode.EXCEEDED_ID_LIMIT.equals(exceptionCode) || ExceptionCode.LIMIT_EXCEEDED.equals(exceptionCode)) {
      throw new ModuleException(exceptionMessage, LIMIT_EXCEEDED);
    }
    // Codes not matched above become a SalesforceException carrying the original fault.
    throw new SalesforceException(exceptionMessage, e);
  }

  /**
   * Always throws INVALID_INPUT; the generic return type lets callers write return in front of it.
   */
  private static <T> T handleInvalidPasswordFault(ExceptionCode exceptionCode, String exceptionMessage) {
    throw new ModuleException("ErrorCode: " + exceptionCode + exceptionMessage, INVALID_INPUT);
  }

  private static <T> T handleSoapFaultException(SoapFaultException soapFaultException, String resourceOwnerId) {
    final String exceptionMessage = soapFaultException.getMessage();
    // The fault code is compared as a string, with the "fns:" prefix removed from the session-id
    // constant.
    final String faultCode = soapFaultException.getFaultCode().toString();
    if (relatesToTokenExpiration(exceptionMessage) && resourceOwnerId != null) {
      throw new AccessTokenExpiredException(resourceOwnerId);
    }
    if (removeStart(INVALID_SESSION_ID.toString(), "fns:").equals(faultCode)) {
      // Here the wrapped ConnectionException carries only the message, not the original fault.
      throw new ModuleException(exceptionMessage, CONNECTIVITY,
                                new org.mule.runtime.api.connection.ConnectionException(exceptionMessage));
    }
    // Every other SOAP fault is INVALID_INPUT, with its code appended to the message.
    throw new ModuleException(exceptionMessage + " ErrorCode " + faultCode, INVALID_INPUT, soapFaultException);
  }

  /**
   * Catch-all for connection exceptions not matched above: CONNECTIVITY unless the message signals
   * token expiry for an OAuth owner.
   */
  private static <T> T handleConnectionException(ConnectionException e, String resourceOwnerId) {
    if (relatesToTokenExpiration(e.getMessage()) && resourceOwnerId != null) {
      throw new AccessTokenExpiredException(resourceOwnerId);
    }
    throw new ModuleException(e.getMessage(), CONNECTIVITY, new org.mule.runtime.api.connection.ConnectionException(e));
  }

  public BulkConnectionPool getBulkConnectionPool() {
    return bulkConnectionPool;
  }

  /**
   * Set connection's access token to Apex Client headers.
   * Needed to preserve OAuth tokens refresh identity.
   */
  private void setSessionIdForApex() {
    // Without an authorization state the client keeps whatever session id it already had.
    if (this.authorizationCodeState != null) {
      this.apexClient.setSessionId(this.authorizationCodeState.getAccessToken());
    }
  }

  /**
   * Set connection's access token to PartnerConnection SessionHeader.
   * Needed to preserve OAuth tokens refresh identity.
   *
   * @param partnerConnection
   */
  private void setSessionIdForPartnerConnection(PartnerConnection partnerConnection) {
    if (this.authorizationCodeState != null) {
      partnerConnection.getSessionHeader().setSessionId(this.authorizationCodeState.getAccessToken());
    }
  }

  /**
   * Set connection's access token to MetadataConnection sessionHeader.
   * Needed to preserve OAuth tokens refresh identity.
   *
   * @param metadataConnection
   */
  private void setSessionIdForMetadataConnection(MetadataConnection metadataConnection) {
    if (this.authorizationCodeState != null) {
      metadataConnection.getSessionHeader().setSessionId(this.authorizationCodeState.getAccessToken());
    }
  }

  /**
   * Set connection's access token to BulkConnection config.
   * Needed to preserve OAuth tokens refresh identity.
   *
   * @param bulkConnection
   */
  private void setSessionIdForBulkConnection(BulkConnection bulkConnection) {
    // For bulk connections the token goes into the config's session id rather than a SOAP session
    // header.
    if (this.authorizationCodeState != null) {
      bulkConnection.getConfig().setSessionId(this.authorizationCodeState.getAccessToken());
    }
  }

}
