/*
 * Wraps one authenticated Salesforce session and runs work for the service objects over pooled
 * SOAP partner, metadata and bulk connections, an Apex client and a plain HTTP client. The
 * partner, metadata and bulk methods each check a connection out of its pool, stamp it with the
 * OAuth access token when authorization state exists, apply the caller's read timeout and headers,
 * run the executable, and check the connection back in inside a finally block. Failures become a
 * ModuleException carrying a connector error type, an AccessTokenExpiredException when an OAuth
 * resource owner is known, or a SalesforceException, through a chain of static handlers. A
 * keep-alive task is scheduled at construction and stopped by disconnect together with the pools.
 */
package org.mule.extension.salesforce.internal.connection;

import static java.lang.String.format;
import static java.util.stream.Collectors.joining;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.CONNECTIVITY;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.INVALID_INPUT;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.LIMIT_EXCEEDED;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.MUTUAL_AUTHENTICATION_FAILED;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.NOT_FOUND;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.TIMEOUT;
import static org.mule.extension.salesforce.internal.logger.ConnectorLogger.TraceKeywords.ENTERING;
import static org.mule.extension.salesforce.internal.logger.ConnectorLogger.TraceKeywords.EXITING;
import static org.mule.extension.salesforce.internal.logger.ConnectorLogger.TraceKeywords.VALIDATING;
import static org.mule.extension.salesforce.internal.service.util.SalesforceUtils.addHeadersToBulkConnection;
import static org.mule.extension.salesforce.internal.service.util.SalesforceUtils.addHeadersToMetadataConnection;
import static org.mule.extension.salesforce.internal.service.util.SalesforceUtils.addHeadersToPartnerConnection;

import com.sforce.async.AsyncApiException;
import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.FaultCode;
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
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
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
import org.mule.extension.salesforce.internal.error.exception.service.ExceptionMessages;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.error.exception.service.handlers.IOExceptionHandler;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.SoapCallException;
import org.mule.extension.salesforce.internal.model.exception.handling.BulkApiV1ErrorMappingType;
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
import org.mule.extension.salesforce.internal.service.streaming.StreamingClientImpl;
import org.mule.extension.salesforce.internal.service.streaming.persistence.StreamingObjectStore;
import org.mule.extension.salesforce.internal.service.streaming.persistence.StreamingObjectStoreImpl;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.connectivity.oauth.AuthorizationCodeState;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.http.api.HttpConstants.Method;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.entity.InputStreamHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.request.HttpRequestBuilder;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

/**
 * Stateful implementation of {@link SalesforceConnection}
 *
 * Before executing any action over any client, client should checkout a corresponding pool client.
 * Once the execution has been finalized, the pool client object must be return to the pool
 * regardless or any error or exception received.
 *
 */
public class ForceWSCConnection implements SalesforceConnection {

  /**
   * Static, so one logger is shared by every connection instance; every public entry point logs
   * ENTERING and EXITING trace pairs through it.
   */
  private static final ConnectorLogger connectorLogger = ConnectorLoggerImpl.newInstance(ForceWSCConnection.class);

  /**
   * Matched against the outer SoapCallException message in executeOverApexSoapClient; both sides
   * are lower-cased first, so the match ignores case.
   */
  private static final String EXCEPTION_MESSAGE_NO_OPERATION_AVAILABLE = "No operation available";
  /**
   * Key names used only to build the debug maps logged before partner and bulk calls.
   */
  private static final String HEADERS = "headers";
  private static final String READ_TIMEOUT = "readTimeout";

  private final ProxyConfiguration proxyConfiguration;
  private final String userName;
  /**
   * Session ID given at construction; validate puts it on the pooled partner connection, while the
   * executeOver methods instead use the access token from authorizationCodeState when that state
   * is present.
   */
  private final String sessionId;
  private final PartnerConnectionPool partnerConnectionPool;
  private final MetadataConnectionPool metadataConnectionPool;
  private final BulkConnectionPool bulkConnectionPool;
  private final ApexClient apexClient;
  private final Double apiVersion;
  private final String baseUrl;
  /**
   * Not final and returned directly by its getter, so callers share and may change this one
   * mutable map; it starts empty.
   */
  private Map<String, Map<String, String>> referencedParams;
  /**
   * Taken from the authorization state at construction; when it is null, every token-expiration
   * branch in this class is skipped and the error falls through to the next mapping.
   */
  private final String resourceOwnerId;

  /**
   * May be null; when null, none of the setSessionIdFor helpers touch the client, so pooled
   * connections keep whatever session ID they already carry.
   */
  private AuthorizationCodeState authorizationCodeState;

  private final HttpClient httpClient;

  private final ApexService apexService;
  private final BulkService bulkService;
  private final CoreService coreService;
  private final MetadataService metadataService;
  private final Scheduler keepAliveScheduler;
  /**
   * Handle of the fixed-rate keep-alive task, kept so disconnect can cancel it.
   */
  private final ScheduledFuture<?> keepAliveFuture;

  public ForceWSCConnection(Double apiVersion,
                            String userName,
                            ProxyConfiguration proxyConfiguration,
                            ApexClient apexClient,
                            String sessionId,
                            String baseUrl,
                            PartnerConnectionPool partnerConnectionPool,
                            BulkConnectionPool bulkConnectionPool,
                            MetadataConnectionPool metadataConnectionPool,
                            HttpClient httpClient,
                            Scheduler keepAliveScheduler,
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
    this.referencedParams = new HashMap<>();
    this.httpClient = httpClient;
    // Each service receives this connection instance.
    this.coreService = new CoreServiceImpl(this);
    this.apexService = new ApexServiceImpl(this);
    this.bulkService = new BulkServiceImpl(this);
    this.metadataService = new MetadataServiceImpl(this);
    // The scheduler is kept as well as the future because disconnect must stop the scheduler after
    // cancelling the task.
    this.keepAliveScheduler = keepAliveScheduler;
    // keep-alive runs every 800 seconds
    this.keepAliveFuture = keepAliveScheduler.scheduleAtFixedRate(new KeepAliveRunnable(this),
                                                                  800L,
                                                                  800L,
                                                                  TimeUnit.SECONDS);
    // Derived once here; later changes to the authorization state object are not reflected in this
    // field.
    this.resourceOwnerId = authorizationCodeState != null ? authorizationCodeState.getResourceOwnerId() : null;
    // The state object itself is kept so each call reads the access token it holds at that moment
    // rather than a copy taken here.
    this.authorizationCodeState = authorizationCodeState;
  }

  public String getUserName() {
    return userName;
  }

  public Double getApiVersion() {
    return apiVersion;
  }

  /**
   * Returns the live map, not a copy.
   */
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
   * Closes the Pools of different connections
   */
  public void disconnect() {
    // Teardown order: the keep-alive task and its scheduler are stopped first, then the partner,
    // metadata and bulk pools are closed.
    connectorLogger.trace(ENTERING, "disconnection routine");
    // Passing true interrupts a keep-alive run that is in progress, not just future runs.
    keepAliveFuture.cancel(true);
    keepAliveScheduler.stop();
    // All three pools are closed without a try block, so an exception from one close leaves the
    // following pools open.
    partnerConnectionPool.closePool();
    metadataConnectionPool.closePool();
    bulkConnectionPool.closePool();
    connectorLogger.trace(EXITING, "disconnection routine");
  }

  /**
   * Validates the connection extracting the server timestamp via a {@link PartnerConnection}
   */
  @Override
  public void validate() {
    // Validation is one round trip: a server timestamp request made with this connection's own
    // session ID.
    connectorLogger.trace(VALIDATING, "the connection");
    // The pooled connection may carry another session ID; it is saved here so it can be put back
    // before check-in.
    final PartnerConnection partnerConnection = partnerConnectionPool.checkOut();
    final String partnerConnectionSessionId = partnerConnection.getSessionHeader().getSessionId();

    // Uses the sessionId field, not the OAuth access token, so validation checks the session this
    // connection was built with.
    partnerConnection.getSessionHeader().setSessionId(sessionId);
    try {
      // The returned timestamp is discarded; only whether the call succeeds matters.
      partnerConnection.getServerTimestamp();
    } catch (ConnectionException e) {
      // Every handler in the chain throws, so any ConnectionException ends validation with a
      // mapped exception after the finally block restores the header.
      handleConnectionExceptionTree(e, resourceOwnerId);
    } finally {
      // Restoring the saved session ID before check-in keeps this validation from changing the
      // session of the pooled connection for its next user.
      partnerConnection.getSessionHeader().setSessionId(partnerConnectionSessionId);
      partnerConnectionPool.checkIn(partnerConnection);
    }

    connectorLogger.trace(EXITING, "validation routine");
  }

  public String getResourceOwnerId() {
    return resourceOwnerId;
  }

  @Override
  public ApexService getApexService() {
    return apexService;
  }

  @Override
  public BulkService getBulkService() {
    return bulkService;
  }

  @Override
  public CoreService getCoreService() {
    return coreService;
  }

  @Override
  public MetadataService getMetadataService() {
    return metadataService;
  }

  /**
   * Extracts a partner connection from the pool in order to execute an action. <br/>
   * Once the execution has finalized or errored, the partner connection is return to the pool
   */
  public <T> T executeOverPartnerClient(SalesforcePartnerExecutable<T> executable, Map<String, Object> headers,
                                        ReadTimeoutParams readTimeout) {
    // Catch order matters: the specific faults are subclasses of ConnectionException, so they must
    // be caught before it, and Java would reject the reverse order.
    connectorLogger.trace(ENTERING, "execute over partner client");
    final PartnerConnection partnerConnection = partnerConnectionPool.checkOut();

    try {
      // Must run after check-out and before execute so the call goes out under the current OAuth
      // token when one exists.
      setSessionIdForPartnerConnection(partnerConnection);
      // The timeout is truncated to int and converted to milliseconds, e.g. 30 with SECONDS gives
      // 30000, and 2 with MINUTES gives 120000.
      partnerConnection.getConfig()
          .setReadTimeout((int) readTimeout.getReadTimeoutUnit().toMillis(readTimeout.getReadTimeout().intValue()));
      // Caller headers are applied to this pooled connection for this call; how they are cleared
      // is left to the shared utility.
      addHeadersToPartnerConnection(partnerConnection, headers);
      connectorLogger.debug("Executing an action over partner client", () -> ConnectorLoggerImpl.quickMap(READ_TIMEOUT,
                                                                                                          readTimeout, HEADERS,
                                                                                                          headers));
      final T executionResult = executable.execute(partnerConnection);
      // After a successful call the read timeout is set back to 0 before the connection is
      // returned to the pool.
      partnerConnection.getConfig().setReadTimeout(0);
      connectorLogger.trace(EXITING, "execute over partner client");
      return executionResult;
    } catch (InvalidFieldFault | InvalidSObjectFault | InvalidIdFault e) {
      connectorLogger.warn("execute action over partner client", "an invalid user input", "An exception will be thrown", e);
      // Invalid field, object type or ID faults map directly to INVALID_INPUT, using the fault's
      // own exception message.
      throw new ModuleException(e.getExceptionMessage(), INVALID_INPUT, e);
    } catch (UnexpectedErrorFault e) {
      connectorLogger.warn("execute action over partner client", "an unexpected error has occurred",
                           "An exception will be thrown", e);
      // handleUnexpectedErrorFault always throws; the generic return type only lets this read as a
      // return in a method returning T.
      return handleUnexpectedErrorFault(e, resourceOwnerId);
    } catch (ConnectionException e) {
      connectorLogger.warn("execute action over partner client", "a connection exception has occurred",
                           "Runtime to handle the connection exception", e);
      // Any other SOAP connection failure goes through the full fault tree, which also throws in
      // every branch.
      return handleConnectionExceptionTree(e, resourceOwnerId);
    } catch (Exception e) {
      connectorLogger.warn("execute action over partner client", "a generic exception has occurred",
                           "An exception will be thrown", e);
      // Any non-connection exception, including runtime exceptions from the executable, is wrapped
      // in SalesforceException with its message.
      throw new SalesforceException(e.getMessage(), e);
    } finally {
      connectorLogger.debug("Execute over partner client - connection pool check in");
      // Runs on success and on every exception path, so a checked-out connection always goes back
      // to the pool.
      partnerConnectionPool.checkIn(partnerConnection);
    }
  }

  /**
   * Executes an action over an ApexRest client.
   */
  public <T> T executeOverApexRestClient(SalesforceApexRestExecutable<T> executable) {
    connectorLogger.trace(ENTERING, "execute over apex rest client");
    // No pool is involved for Apex; the single shared Apex client is restamped with the current
    // access token on each call.
    setSessionIdForApex();
    // No exception mapping here: anything the executable throws reaches the caller unchanged.
    final T result = executable.execute(apexClient);
    connectorLogger.trace(EXITING, "execute over apex rest client");
    return result;
  }

  /**
   * Executes an action over an ApexSoap client.
   */
  public <T> T executeOverApexSoapClient(SalesforceApexSoapExecutable<T> executable) {
    connectorLogger.trace(ENTERING, "execute over apex soap client");
    try {
      setSessionIdForApex();
      final T result = executable.execute(apexClient);
      connectorLogger.trace(EXITING, "execute over apex soap client");
      return result;
    } catch (SoapCallException e) {
      // Only a server SOAP fault as the direct cause gets fault-specific mapping; any other cause
      // is a transport or local failure.
      if (!(e.getCause() instanceof ServerSOAPFaultException)) {
        // The whole cause chain is searched to its root, so a SocketTimeoutException wrapped
        // several levels deep still maps to TIMEOUT.
        if (ExceptionUtils.getRootCause(e) instanceof SocketTimeoutException) {
          connectorLogger.warn("execute action over apex soap client", "a timeout exception occurred",
                               "An exception will be thrown", e);
          throw new ModuleException(e.getMessage(), TIMEOUT, e);
        }
        connectorLogger.warn("execute action over apex soap client", "a generic exception has occurred",
                             "An exception will be thrown", e);
        throw new SalesforceException(e.getMessage(), e);
      }

      // From here on the direct cause is a ServerSOAPFaultException, and its message drives the
      // token and operation checks.
      final String exceptionMessage = e.getCause().getMessage();
      String cause;

      // Token expiration is checked first so an expired OAuth token gets the refresh signal rather
      // than a CONNECTIVITY or INPUT error.
      if (ExceptionMessages.relatesToTokenExpiration(exceptionMessage) && this.resourceOwnerId != null) {
        connectorLogger.warn("execute action over apex soap client", "the token has expired", "An exception will be thrown", e);
        throw new AccessTokenExpiredException(this.resourceOwnerId);
      }

      cause = e.getCause().toString();

      // The prefix "fns:" is stripped from the enum's text when present, so the bare fault code is
      // searched for inside the cause's string form.
      if (cause.contains(StringUtils.removeStart(FaultCode.INVALID_SESSION_ID.toString(), "fns:"))) {
        connectorLogger.warn("execute action over apex soap client", "the session ID is invalid", "An exception will be thrown",
                             e);
        // Wrapping in the Mule runtime ConnectionException marks this CONNECTIVITY error as a
        // connection problem for the runtime.
        throw new ModuleException(exceptionMessage, CONNECTIVITY, new org.mule.runtime.api.connection.ConnectionException(e));
      }

      // This test uses the outer SoapCallException message, not the cause message checked above.
      if (e.getMessage().toLowerCase().contains(EXCEPTION_MESSAGE_NO_OPERATION_AVAILABLE.toLowerCase())) {
        connectorLogger.warn("execute action over apex soap client", "no operation is available", "An exception will be thrown", e);
        throw new ModuleException(exceptionMessage, NOT_FOUND, e);
      }

      connectorLogger.warn("execute action over apex soap client", "an invalid user input", "An exception will be thrown", e);
      // Fallback for any other server fault: INVALID_INPUT, with the cause's full text appended
      // after " Cause ".
      throw new ModuleException(exceptionMessage + " Cause " + cause, INVALID_INPUT, e);
    }
  }

  /**
   * Executes an action over a BulkConnection
   */
  public <T> T executeOverBulkClient(SalesforceBulkExecutable<T> executable, Map<String, Object> headers,
                                     ReadTimeoutParams readTimeout) {
    connectorLogger.trace(ENTERING, "execute over bulk client");
    // Checked out outside the try block, so the finally block only runs once a connection is
    // actually held.
    BulkConnection bulkConnection = bulkConnectionPool.checkOut();

    try {
      // For bulk the token goes into the connector config rather than a SOAP session header.
      setSessionIdForBulkConnection(bulkConnection);
      bulkConnection.getConfig()
          .setReadTimeout((int) readTimeout.getReadTimeoutUnit().toMillis(readTimeout.getReadTimeout().intValue()));
      addHeadersToBulkConnection(bulkConnection, headers);
      // Only AsyncApiException is caught below; any other exception propagates unchanged after the
      // finally block checks the connection in.
      final T executionResult = executable.execute(bulkConnection);
      // After a successful call the read timeout is reset to 0 before the debug log and return.
      bulkConnection.getConfig().setReadTimeout(0);
      connectorLogger.debug("Executing an action over bulk client", () -> ConnectorLoggerImpl.quickMap(READ_TIMEOUT, readTimeout,
                                                                                                       HEADERS, headers));
      connectorLogger.trace(EXITING, "execute over bulk client");
      return executionResult;
    } catch (AsyncApiException e) {
      String exceptionMessage = e.getExceptionMessage();
      // The code's enum text is used both for the InvalidSessionId lookup and for the mapped error
      // type below.
      String exceptionCode = e.getExceptionCode().toString();

      if (ExceptionMessages.relatesToTokenExpiration(exceptionMessage) && this.resourceOwnerId != null) {
        connectorLogger.warn("execute action over bulk client", "the token has expired", "An exception will be thrown", e);
        throw new AccessTokenExpiredException(this.resourceOwnerId);
      }

      // valueOf resolves the code text to a BulkApiV1ErrorMappingType constant by exact name.
      if (BulkApiV1ErrorMappingType.InvalidSessionId.equals(BulkApiV1ErrorMappingType.valueOf(exceptionCode))) {
        connectorLogger.warn("execute action over bulk client", "the session ID is invalid", "An exception will be thrown", e);
        throw new ModuleException(exceptionMessage, CONNECTIVITY, new org.mule.runtime.api.connection.ConnectionException(e));
      }

      // A non-null mapped type means the code has a known connector error type; the code text
      // itself becomes the exception message.
      if (null != BulkApiV1ErrorMappingType.getSalesforceErrorType(exceptionCode)) {
        connectorLogger.warn("execute action over bulk client", "a known exception has occurred", "An exception will be thrown", e);
        throw new ModuleException(exceptionCode, BulkApiV1ErrorMappingType.getSalesforceErrorType(exceptionCode), e);
      }

      connectorLogger.warn("execute action over bulk client", "a generic exception has occurred", "An exception will be thrown", e);
      // Codes with no mapped type fall back to SalesforceException.
      throw new SalesforceException(e.getMessage(), e);
    } finally {
      connectorLogger.debug("Execute over bulk client - connection pool check in");
      // Runs on every path, so the bulk connection is always returned to the pool.
      bulkConnectionPool.checkIn(bulkConnection);
    }
  }

  /**
   * Executes an action over an HttpClient for http based REST calls
   */
  public HttpResponse send(String uri, Method method, InputStream requestBody, Map<String, String> headers,
                           Map<String, String> cookies, ReadTimeoutParams readTimeout) {

    // Unlike the SOAP clients, no token is added here; any authorization must already be in the
    // headers passed in.
    connectorLogger.trace(ENTERING, "ForceWSCConnection send");
    // Cookies are folded into a single Cookie header in the caller's headers map, which is changed
    // in place; e.g. a=1 and b=2 give "a=1;b=2", in map iteration order.
    if (cookies != null && !cookies.isEmpty()) {
      headers.put("Cookie", Optional.ofNullable(cookies).orElseGet(HashMap::new).entrySet().stream()
          .map(cookie -> format("%s=%s", cookie.getKey(), cookie.getValue())).collect(joining(";")));
    }
    // A null headers map becomes an empty MultiMap, so the request is built without headers.
    MultiMap<String, String> requestHeaders = Optional.ofNullable(headers).map(MultiMap::new).orElseGet(MultiMap::new);

    HttpResponse response = null;
    try {
      // A null body yields an EmptyHttpEntity rather than a null entity.
      HttpEntity entity =
          Optional.ofNullable(requestBody).map(InputStreamHttpEntity::new).orElseGet(EmptyHttpEntity::new);
      connectorLogger.debug("Sending data over http client",
                            () -> ConnectorLoggerImpl.quickMap(new Object[][] {{"method", method}, {"uri", uri},
                                {"entity", entity}, {"headers", requestHeaders}, {"readTimeout", readTimeout}}));
      // The same read timeout conversion as the SOAP clients is used as the response timeout, e.g.
      // 30 SECONDS gives 30000 ms.
      response = httpClient.send(((HttpRequestBuilder) HttpRequest.builder()
          .method(method)
          .uri(uri)
          .entity(entity)
          .headers(requestHeaders))
          .build(),
                                 (int) readTimeout.getReadTimeoutUnit().toMillis(readTimeout.getReadTimeout().intValue()), true,
                                 null);
      // Only 2xx is success: 200 and 299 pass, while 199, 300 and 404 all take the error path.
      if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
        HttpEntity httpEntity = response.getEntity();
        InputStream responseStream = httpEntity != null ? httpEntity.getContent() : null;
        // The error body is read fully into a string so it can be logged and put in the exception
        // message; with no entity or no content it stays null.
        String responseString = responseStream != null ? IOUtils.toString(responseStream) : null;
        int statusCode = response.getStatusCode();
        connectorLogger.warn("obtain a valid response code", "an error has occurred", "An exception will be thrown",
                             () -> ConnectorLoggerImpl.quickMap("statusCode", statusCode, "response", responseString));
        // The status code is passed to the handler so the resulting exception can depend on it;
        // the handler's result is thrown here.
        throw new IOExceptionHandler(resourceOwnerId, response.getStatusCode())
            .handle(new IOException(format("Invalid status code: %d, response body: %s", response.getStatusCode(),
                                           responseString)));
      }
    } catch (IOException e) {
      connectorLogger.warn("send data over http client", "an IOException has occurred", "An exception will be thrown", e);
      // IOExceptions from the client or from reading the body are handled without a status code,
      // since none is known here.
      throw new IOExceptionHandler(resourceOwnerId, null).handle(e);
    } catch (TimeoutException e) {
      connectorLogger.warn("send data over http client", "a timeout exception has occurred", "An exception will be thrown", e);
      // A client-side response timeout maps to the TIMEOUT error type.
      throw new ModuleException(e.getMessage(), TIMEOUT, e);
    }
    connectorLogger.trace(EXITING, "ForceWSCConnection send");
    // Only reached for 2xx responses; the response is returned with its entity left unread.
    return response;
  }

  /**
   * Executes an action over a MetadataConnection
   */
  public <T> T executeOverMetadataClient(SalesforceMetadataExecutable<T> executable, Map<String, Object> headers,
                                         ReadTimeoutParams readTimeout) {
    connectorLogger.trace(ENTERING, "execute over metadata client");
    // Same check-out, stamp, timeout, headers, execute and check-in sequence as the partner
    // client, with a shorter exception mapping.
    MetadataConnection metadataConnection = metadataConnectionPool.checkOut();

    try {
      setSessionIdForMetadataConnection(metadataConnection);
      metadataConnection.getConfig()
          .setReadTimeout((int) readTimeout.getReadTimeoutUnit().toMillis(readTimeout.getReadTimeout().intValue()));
      addHeadersToMetadataConnection(metadataConnection, headers);
      final T executionResult = executable.execute(metadataConnection);
      // The read timeout is reset to 0 only after a successful call.
      metadataConnection.getConfig().setReadTimeout(0);
      connectorLogger.trace(EXITING, "execute action over metadata client");
      return executionResult;
    } catch (ConnectionException e) {
      connectorLogger.warn("execute action over metadata client", "a connection exception has occurred",
                           "Runtime to handle the connection exception", e);
      // Metadata connection failures share the partner fault tree, so expiration and session-ID
      // rules are the same.
      return handleConnectionExceptionTree(e, resourceOwnerId);
    } catch (Exception e) {
      connectorLogger.warn("execute action over metadata client", "a generic exception has occurred",
                           "An exception will be thrown", e);
      // Any other exception, including runtime exceptions from the executable, becomes a
      // SalesforceException.
      throw new SalesforceException(e.getMessage(), e);
    } finally {
      connectorLogger.debug("Execute over metadata client - connection pool check in");
      // Runs on every path, so the metadata connection is always returned to the pool.
      metadataConnectionPool.checkIn(metadataConnection);
    }
  }

  @Override
  public StreamingClientImpl createStreamingClient(Long bufferSize, SessionControl sessionControl,
                                                   SchedulerService schedulerService) {
    // A new streaming client is built on each call from this connection's base URL, API version
    // and user name plus the given buffer size.
    return new StreamingClientImpl(proxyConfiguration, new BayeuxParameters(baseUrl, apiVersion, userName, bufferSize),
                                   sessionControl, schedulerService);
  }

  @Override
  public StreamingObjectStore createStreamingObjectStore(ObjectStoreManager objectStoreManager, LockFactory lockFactory) {
    // The store and its lock are both keyed by the user name, so connections for the same user
    // share one lock name.
    return new StreamingObjectStoreImpl(userName, objectStoreManager, lockFactory.createLock(getUserName()));
  }

  /**
   * Every branch throws; the generic return type lets callers write a return statement in methods
   * of any result type.
   */
  private static <T> T handleConnectionExceptionTree(ConnectionException e, String resourceOwnerId) {
    // Unexpected error faults are tested first because they need per-code mapping before the
    // general SOAP fault test below.
    if (e instanceof UnexpectedErrorFault) {
      return handleUnexpectedErrorFault((UnexpectedErrorFault) e, resourceOwnerId);
    } else if (e instanceof InvalidNewPasswordFault || e instanceof InvalidOldPasswordFault) {
      // Password faults are ApiFaults, so the cast is valid; their code and message go into an
      // INVALID_INPUT error.
      return handleInvalidPasswordFault(((ApiFault) e).getExceptionCode(), ((ApiFault) e).getExceptionMessage());
    } else if (e instanceof SoapFaultException) {
      return handleSoapFaultException((SoapFaultException) e, resourceOwnerId);
    } else {
      // Any ConnectionException that is not a recognised fault ends up as CONNECTIVITY unless it
      // signals token expiration.
      return handleConnectionException(e, resourceOwnerId);
    }

  }

  private static <T> T handleUnexpectedErrorFault(UnexpectedErrorFault e, String resourceOwnerId) {
    String exceptionMessage = e.getExceptionMessage();
    ExceptionCode exceptionCode = e.getExceptionCode();

    // Expiration wins only when a resource owner is known; without one, the same message falls
    // through to the code checks.
    if (ExceptionMessages.relatesToTokenExpiration(exceptionMessage) && resourceOwnerId != null) {
      throw new AccessTokenExpiredException(resourceOwnerId);
    } else if (ExceptionCode.INVALID_SESSION_ID.equals(exceptionCode)) {
      throw new ModuleException(exceptionMessage, CONNECTIVITY, new org.mule.runtime.api.connection.ConnectionException(e));
    } else if (ExceptionCode.MUTUAL_AUTHENTICATION_FAILED.equals(exceptionCode)) {
      // Unlike the INVALID_SESSION_ID branch, this and the following branches carry no cause.
      throw new ModuleException(exceptionMessage, MUTUAL_AUTHENTICATION_FAILED);
    } else if (ExceptionCode.EXCEEDED_ID_LIMIT.equals(exceptionCode) || ExceptionCode.LIMIT_EXCEEDED.equals(exceptionCode)) {
      throw new ModuleException(exceptionMessage, LIMIT_EXCEEDED);
    } else if (ExceptionCode.INVALID_TYPE_FOR_OPERATION.equals(exceptionCode)) {
      throw new ModuleException(exceptionMessage, INVALID_INPUT);
    } else {
      // Codes with no mapping keep the original fault as cause inside a SalesforceException.
      throw new SalesforceException(exceptionMessage, e);
    }
  }

  private static <T> T handleInvalidPasswordFault(ExceptionCode exceptionCode, String exceptionMessage) {
    // The code and message are joined with no separator between them.
    throw new ModuleException("ErrorCode: " + exceptionCode + exceptionMessage, INVALID_INPUT);
  }

  private static <T> T handleSoapFaultException(SoapFaultException soapFaultException, String resourceOwnerId) {
    String exceptionMessage = soapFaultException.getMessage();
    // The fault code's text is compared to the INVALID_SESSION_ID code with any "fns:" prefix
    // removed.
    String faultCode = soapFaultException.getFaultCode().toString();

    if (ExceptionMessages.relatesToTokenExpiration(exceptionMessage) && resourceOwnerId != null) {
      throw new AccessTokenExpiredException(resourceOwnerId);
    } else if (StringUtils.removeStart(FaultCode.INVALID_SESSION_ID.toString(), "fns:").equals(faultCode)) {
      // Here the runtime ConnectionException is built from the message text only, not from the
      // fault itself.
      throw new ModuleException(exceptionMessage, CONNECTIVITY, new org.mule.runtime.api.connection.ConnectionException(exceptionMessage));
    } else {
      // Any other SOAP fault is treated as bad input, with " ErrorCode " and the fault code
      // appended to the message.
      throw new ModuleException(exceptionMessage + " ErrorCode " + faultCode, INVALID_INPUT, soapFaultException);
    }
  }

  private static <T> T handleConnectionException(ConnectionException e, String resourceOwnerId) {
    // The message is checked for token expiration before the fallback to CONNECTIVITY.
    if (ExceptionMessages.relatesToTokenExpiration(e.getMessage()) && resourceOwnerId != null) {
      throw new AccessTokenExpiredException(resourceOwnerId);
    } else {
      throw new ModuleException(e.getMessage(), CONNECTIVITY, new org.mule.runtime.api.connection.ConnectionException(e));
    }
  }

  /**
   * Exposes the pool itself, so callers can check connections out and in directly.
   */
  public BulkConnectionPool getBulkConnectionPool() {
    return bulkConnectionPool;
  }

  private void setSessionIdForApex() {
    // The token is read at each call, so a refreshed token held by the same state object is used
    // on the next request.
    if (authorizationCodeState != null) {
      apexClient.setSessionId(authorizationCodeState.getAccessToken());
    }
  }

  private void setSessionIdForPartnerConnection(PartnerConnection partnerConnection) {
    if (authorizationCodeState != null) {
      partnerConnection.getSessionHeader().setSessionId(authorizationCodeState.getAccessToken());
    }
  }

  private void setSessionIdForMetadataConnection(MetadataConnection metadataConnection) {
    if (authorizationCodeState != null) {
      metadataConnection.getSessionHeader().setSessionId(authorizationCodeState.getAccessToken());
    }
  }

  private void setSessionIdForBulkConnection(BulkConnection bulkConnection) {
    if (authorizationCodeState != null) {
      // Bulk connections keep the session in their connector config, which is why this differs
      // from the header-based helpers above.
      bulkConnection.getConfig().setSessionId(authorizationCodeState.getAccessToken());
    }
  }
}
