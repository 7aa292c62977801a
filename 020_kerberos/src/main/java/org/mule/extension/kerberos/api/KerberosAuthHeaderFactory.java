package org.mule.extension.kerberos.api;

import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.mule.extension.kerberos.internal.auth.KerberosAuthenticator;
import org.mule.runtime.http.api.client.proxy.AuthHeaderFactory;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for generating Kerberos/SPNEGO authentication headers.
 *
 * <p>This implementation supports:</p>
 * <ul>
 *   <li>Keytab-based authentication</li>
 *   <li>Ticket cache authentication</li>
 *   <li>Preemptive authentication</li>
 *   <li>Reactive (challenge-response) authentication</li>
 * </ul>
 */
public class KerberosAuthHeaderFactory implements AuthHeaderFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(KerberosAuthHeaderFactory.class);

    private static final String NEGOTIATE_SCHEME = "Negotiate";
    private static final String NEGOTIATE_PREFIX = NEGOTIATE_SCHEME + " ";
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";
    private static final String KRB5_NT_PRINCIPAL_NAME_OID = "1.2.840.113554.1.2.2.1";
    private static final String HEADER_PROXY_AUTHENTICATE = "Proxy-Authenticate";

    private final KerberosProxyAuthentication config;
    /**
     * The context spans the legs of one handshake. It is created lazily, replaced on every initial
     * leg and dropped on failure or cleanup, and creation and disposal happen under contextLock.
     */
    private GSSContext gssContext;
    private boolean finished = false;
    private final Object contextLock = new Object();

    public KerberosAuthHeaderFactory(KerberosProxyAuthentication config) {
        this.config = config;
    }

    /**
     * Cleans up the GSS context and any resources held by this factory.
     * Should be called when the header or response factory is no longer needed.
     */
    public void cleanup() {
        // Resets finished as well, so a later handshake starts as not established. The monitor is
        // reentrant, so this can be called while contextLock is already held.
        synchronized (contextLock) {
            if (gssContext != null) {
                try {
                    gssContext.dispose();
                } catch (Exception e) {
                    LOGGER.warn("Failed to dispose GSS context during cleanup", e);
                } finally {
                    // Runs even if dispose throws, so the next call always builds a new context.
                    gssContext = null;
                    finished = false;
                }
            }
        }
    }

    /**
     * Indicates whether the Kerberos authentication process is complete.
     *
     * @return true if authentication is complete, false if more negotiation is needed
     */
    public boolean hasFinished() {
        return finished;
    }

    /**
     * Generates the appropriate authentication header asynchronously.
     *
     * <p>Behavior depends on the configured authentication mode:</p>
     * <ul>
     *   <li><strong>Preemptive:</strong> Header is always generated on the first request.</li>
     *   <li><strong>Reactive:</strong> Ensures that the response contains a {@code Negotiate} challenge before proceeding.</li>
     * </ul>
     *
     * <p>If authentication fails at any step, the GSS context is cleaned up immediately to ensure
     * no stale or partial context remains active for the next request.</p>
     *
     * @param httpResponse The HTTP response containing the challenge, if required.
     * @return A future containing the Authorization header, or null if no authentication is needed.
     */

    @Override
    public CompletableFuture<String> generateHeader(HttpResponse httpResponse) {
        // With no executor given, this runs on the common pool, and an exception completes the
        // future exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // On reused (pooled) connections, initially there may not be any response to examine.
                if (httpResponse == null && !config.isPreemptive()) {
                    return null;
                }
                // If reactive mode and no challenge, skip
                if (!config.isPreemptive() && !isNegotiateChallenge(httpResponse)) {
                    return null;
                }
                byte[] serverToken = parseServerTokenFrom(httpResponse);
                // Delegate all context setup, cleanup, and stale-token logic here
                synchronized (contextLock) {
                    initializeGssContextIfNeeded(serverToken);
                    byte[] clientToken = generateClientToken(serverToken);
                    return formatNegotiateHeader(clientToken);
                }
            } catch (Exception e) {
                // Dropping the context before rethrowing makes the next call start a fresh
                // handshake instead of continuing a half-done one.
                cleanup();
                throw new RuntimeException("Kerberos authentication failed: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Initializes the GSS context if it hasn't been created yet.
     * Also handles cleanup of stale contexts on the initial authentication leg
     * when connection pooling causes context reuse.
     */
    private void initializeGssContextIfNeeded(byte[] serverToken) throws Exception {
        synchronized (contextLock) {
            // On reused (pooled) connections, we may get an initial leg but still have a stale gssContext
            // Detect that scenario and discard old context before init

            boolean isInitialLeg = (serverToken == null || serverToken.length == 0);

            // Each initial leg begins a new handshake, so any existing context is disposed first.
            if (isInitialLeg && gssContext != null) {
                LOGGER.debug("Initial leg on reused connection: disposing stale GSSContext from previous request");
                cleanup();
            }
            if (gssContext == null) {
                Subject authenticatedSubject = authenticateUser();
                gssContext = createGssContext(authenticatedSubject);
            }
        }
    }


    /**
     * Parses the server token from the Proxy-Authenticate response header.
     */
    private byte[] parseServerTokenFrom(HttpResponse httpResponse) {
        if (httpResponse == null) return null;
        String authHeader = httpResponse.getHeaderValue(HEADER_PROXY_AUTHENTICATE);
        // Only a value starting with "Negotiate " (any case) yields a token. "Negotiate YWJj"
        // gives "YWJj", which decodes to 3 bytes, while "Basic, Negotiate" gives null.
        if (authHeader != null && authHeader.regionMatches(true, 0, NEGOTIATE_PREFIX, 0, NEGOTIATE_PREFIX.length())) {
            String base64Token = authHeader.substring(NEGOTIATE_PREFIX.length()).trim();
            try {
                return Base64.getDecoder().decode(base64Token);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Generates the client token for the GSS context.
     */
    private byte[] generateClientToken(byte[] serverToken) throws Exception {
        // On the first leg, an empty input token asks the context for its opening token.
        byte[] token = serverToken != null ? serverToken : new byte[0];
        byte[] clientToken = gssContext.initSecContext(token, 0, token.length);
        // Stays false until the context reports the handshake is established.
        finished = gssContext.isEstablished();
        return clientToken;
    }

    /**
     * Formats the client token as a Negotiate header value.
     *
     * <p>Returns null when there is no token to send.</p>
     */
    private String formatNegotiateHeader(byte[] clientToken) {
        // When the context is established with nothing left to send, no header is produced.
        if (clientToken == null || clientToken.length == 0) {
            return null;
        }
        return NEGOTIATE_PREFIX + Base64.getEncoder().encodeToString(clientToken);
    }

    /**
     * Checks whether the response includes a "Negotiate" authentication challenge.
     *
     * <p>This method performs header inspection only (no body parsing). It supports multiple
     * comma-separated schemes commonly found in {@code Proxy-Authenticate} headers:</p>
     *
     * <pre>{@code
     * Proxy-Authenticate: Basic, Negotiate
     * }</pre>
     *
     * <p><strong>Note:</strong> The body of the HTTP response is never read.</p>
     *
     * @param httpResponse the HTTP response returned by the server
     * @return {@code true} if the response contains a {@code Negotiate} challenge, {@code false} otherwise
     */
    private boolean isNegotiateChallenge(HttpResponse httpResponse) {
        if (httpResponse == null) {
            return false;
        }
        String header = httpResponse.getHeaderValue(HEADER_PROXY_AUTHENTICATE);
        if (header == null) {
            return false;
        }
        // For "Basic, Negotiate" the second entry trims to "Negotiate" and matches. Only the start
        // of each entry is compared, ignoring case.
        for (String token : header.split(",")) {
            String t = token.trim();
            if (t.regionMatches(true, 0, NEGOTIATE_SCHEME, 0, NEGOTIATE_SCHEME.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Authenticates the user based on the configuration.
     */
    private Subject authenticateUser() throws LoginException {
        // Ticket cache wins even when a keytab path is set, and a blank keytab path counts as
        // missing.
        if (config.isUseTicketCache()) {
            return KerberosAuthenticator.authenticateWithTicketCache(
                    config.getPrincipal(), config.getRealm(), config.getTicketCachePath());
        } else if (config.getKeytabPath() != null && !config.getKeytabPath().trim().isEmpty()) {
            return KerberosAuthenticator.authenticateWithKeytab(
                    config.getPrincipal(), config.getKeytabPath(), config.getRealm());
        } else {
            throw new LoginException("Keytab path is required when not using ticket cache");
        }
    }

    /**
     * Creates a GSS context for the authenticated subject.
     */
    private GSSContext createGssContext(Subject subject) throws Exception {
        // Runs as the logged-in subject so the credential below comes from that login.
        return Subject.doAs(subject, (PrivilegedExceptionAction<GSSContext>) () -> {
            GSSManager manager = GSSManager.getInstance();
            GSSCredential clientCredential = manager.createCredential(GSSCredential.INITIATE_ONLY);
            // Service principal in the form <serviceType>/<host>@<realm>
            String servicePrincipal = config.getServiceType() + "/" + config.getHost() + "@" + config.getRealm();
            GSSName serviceName = manager.createName(servicePrincipal, new Oid(KRB5_NT_PRINCIPAL_NAME_OID));
            return manager.createContext(
                    serviceName,
                    new Oid(SPNEGO_OID),
                    clientCredential,
                    GSSContext.DEFAULT_LIFETIME
            );
        });
    }

}
