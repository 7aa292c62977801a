package org.mule.extension.kerberos.internal.auth;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for performing Kerberos authentication using JAAS via the JDK's Krb5LoginModule.
 * <p>
 * This class supports two authentication modes:
 * <ul>
 *     <li>Keytab-based authentication using {@code Krb5LoginModule}</li>
 *     <li>Kerberos ticket cache authentication (via {@code kinit}), using {@code Krb5LoginModule}</li>
 * </ul>
 *
 * <p>All methods return a {@link javax.security.auth.Subject} authenticated with valid Kerberos credentials.
 */
public final class KerberosAuthenticator {

  private static final Logger logger = LoggerFactory.getLogger(KerberosAuthenticator.class);

  private KerberosAuthenticator() {
  }

  // Constants for JAAS configuration
  private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";
  private static final String CONTEXT_KEYTAB = "KerberosKeytabLogin";
  private static final String CONTEXT_TICKET_CACHE = "KerberosTicketCacheLogin";

  private static final String OPT_PRINCIPAL = "principal";
  private static final String OPT_USE_KEYTAB = "useKeyTab";
  private static final String OPT_KEYTAB = "keyTab";
  private static final String OPT_STORE_KEY = "storeKey";
  private static final String OPT_USE_TICKET_CACHE = "useTicketCache";

  /**
   * One shared handler serves every login because it keeps no state. Any prompt that the login
   * module requests fails instead of blocking for input.
   */
  private static final CallbackHandler REJECTING_HANDLER = new RejectingCallbackHandler();

  /**
   * Authenticates using a Kerberos keytab, generating credentials in-memory from the given keytab file.
   *
   * @param principal  The Kerberos principal (e.g., "user" or "user@REALM.COM")
   * @param keytabPath Path to the .keytab file (absolute, no "..")
   * @param realm      Required Kerberos realm (e.g., "REALM.COM")
   * @return Authenticated Subject
   * @throws LoginException If authentication fails
   */
  public static Subject authenticateWithKeytab(String principal, String keytabPath, String realm) throws LoginException {
    // The principal and realm are checked before the keytab path, so a blank principal is reported
    // ahead of a bad path.
    String fullPrincipal = ensureRealmInPrincipal(principal, realm);
    validateKeytabFile(keytabPath);

    Map<String, String> options = new HashMap<>();
    options.put(OPT_PRINCIPAL, fullPrincipal);
    options.put(OPT_USE_KEYTAB, "true");
    options.put(OPT_KEYTAB, keytabPath);
    // storeKey keeps the long-term key in the Subject as well as the ticket.
    options.put(OPT_STORE_KEY, "true");

    return performJaasLogin(CONTEXT_KEYTAB, options);
  }

  /**
   * Authenticates using a Kerberos ticket cache (typically via {@code kinit}).
   * The login module reads the user identity directly from the system ticket cache.
   *
   * @param principal        Kerberos principal, optionally including "@REALM"
   * @param realm            The Kerberos realm (used if principal doesn't contain "@")
   * @param ticketCachePath  Path to ticket cache maintained by {@code kinit}
   * @return Authenticated Subject
   * @throws LoginException If authentication fails
   */
  public static Subject authenticateWithTicketCache(String principal, String realm, String ticketCachePath) throws LoginException {
    String fullPrincipal = ensureRealmInPrincipal(principal, realm);
    // A null or blank path passes validation, and the module then reads the default cache.
    validateTicketCachePath(ticketCachePath);
    Map<String, String> options = new HashMap<>();
    options.put(OPT_PRINCIPAL, fullPrincipal);
    options.put(OPT_USE_TICKET_CACHE, "true");
    
    // If a custom ticket cache path is provided, use it
    if (ticketCachePath != null && !ticketCachePath.trim().isEmpty()) {
      options.put("ticketCache", ticketCachePath);
      logger.debug("Using custom ticket cache: {}", ticketCachePath);
    } else {
      logger.debug("Using default ticket cache location");
    }

    return performJaasLogin(CONTEXT_TICKET_CACHE, options);
  }

  /**
   * Executes a JAAS login using the provided context and configuration options.
   *
   * @param contextName   JAAS context name
   * @param loginOptions  Options to configure the Krb5LoginModule
   * @return Authenticated Subject with Kerberos credentials
   * @throws LoginException If login fails
   */
  private static Subject performJaasLogin(String contextName, Map<String, String> loginOptions) throws LoginException {
    Configuration config = new JaasConfiguration(KRB5_LOGIN_MODULE, loginOptions);
    // With a null Subject, LoginContext creates one. The configuration is passed in directly, so
    // no JVM-wide JAAS setup is consulted.
    LoginContext loginContext = new LoginContext(contextName, null, REJECTING_HANDLER, config);
    loginContext.login();

    Subject subject = loginContext.getSubject();

    // A successful login() is not enough on its own. A Subject whose tickets are all expired or
    // destroyed is still rejected here.
    if (subject == null || !hasKerberosCredentials(subject)) {
      throw new LoginException("Authentication failed or produced no Kerberos credentials.");
    }

    return subject;
  }

  /**
   * Verifies that the `Subject` contains valid and active Kerberos credentials.
   *
   * @param subject JAAS Subject
   * @return true if it has a KerberosPrincipal and a current KerberosTicket
   */
  private static boolean hasKerberosCredentials(Subject subject) {
    if (subject.getPrincipals(KerberosPrincipal.class).isEmpty()) {
      return false;
    }

    // One current, undestroyed ticket is enough. An empty credential set returns false.
    for (KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class)) {
      if (ticket.isCurrent() && !ticket.isDestroyed()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Ensures the principal includes a realm. Appends the realm if missing.
   *
   * @param principal Kerberos principal
   * @param realm     Kerberos realm
   * @return Full principal (e.g., user@REALM.COM)
   * @throws LoginException If principal or realm is blank
   */
  private static String ensureRealmInPrincipal(String principal, String realm) throws LoginException {
    if (principal == null || principal.isBlank()) {
      throw new LoginException("Principal cannot be null or empty");
    }
    if (realm == null || realm.isBlank()) {
      throw new LoginException("Realm cannot be null or empty");
    }
    return principal.contains("@") ? principal : principal + "@" + realm;
  }

  /**
   * Validates the provided keytab file path to ensure it is safe and absolute.
   *
   * @param keytabPath File path to the .keytab file
   * @throws LoginException If the path is null, blank, relative, or contains ".."
   */
  private static void validateKeytabFile(String keytabPath) throws LoginException {
    if (keytabPath == null || keytabPath.isBlank()) {
      throw new LoginException("Keytab path cannot be null or empty.");
    }

    // This checks the raw string before normalize(), which would fold ".." segments away. It also
    // rejects names that merely contain "..", such as "/k/a..b.keytab".
    if (keytabPath.contains("..")) {
      throw new LoginException("Keytab path must be absolute and cannot contain '..' components.");
    }

    Path keytabFile;
    try {
      // Paths.get throws InvalidPathException on malformed input. It is rethrown as a
      // LoginException so callers handle a single exception type.
      keytabFile = Paths.get(keytabPath).normalize();
    } catch (Exception e) {
      throw new LoginException("Invalid keytab path format.");
    }

    if (!keytabFile.isAbsolute()) {
      throw new LoginException("Keytab path must be absolute and cannot contain '..' components.");
    }
  }

  /**
   * Validates the provided ticket cache path to ensure it is safe and absolute.
   *
   * @param ticketCachePath Path to the ticket cache file
   * @throws LoginException If the path contains ".." or is relative
   */
  private static void validateTicketCachePath(String ticketCachePath) throws LoginException {
    // Unlike the keytab path, null or blank is accepted here.
    if (ticketCachePath == null || ticketCachePath.trim().isEmpty()) {
      return; // Default ticket cache location is acceptable
    }

    if (ticketCachePath.contains("..")) {
      throw new LoginException("Ticket cache path must be absolute and cannot contain '..' components.");
    }

    Path cachePath;
    try {
      cachePath = Paths.get(ticketCachePath).normalize();
    } catch (Exception e) {
      throw new LoginException("Invalid ticket cache path format: " + e.getMessage());
    }

    if (!cachePath.isAbsolute()) {
      throw new LoginException("Ticket cache path must be absolute and cannot contain '..' components.");
    }
  }

  /**
   * Custom JAAS configuration used to define which login module to use (Krb5LoginModule)
   * and how to configure it with custom options.
   */
  private static class JaasConfiguration extends Configuration {
    private final AppConfigurationEntry[] entries;

    public JaasConfiguration(String loginModule, Map<String, String> options) {
      // REQUIRED makes the whole login fail whenever this single module fails.
      AppConfigurationEntry entry = new AppConfigurationEntry(
              loginModule,
              AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
              options);
      this.entries = new AppConfigurationEntry[]{entry};
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
      // The same single entry is returned for every name. The context names passed to LoginContext
      // therefore select nothing.
      return entries;
    }
  }

  /**
   * Custom callback handler that disables user interaction. It will reject any request
   * for a password or name that JAAS might trigger.
   */
  private static class RejectingCallbackHandler implements CallbackHandler {
    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
      // Only the first callback is reported. A null or empty array is accepted without error.
      if (callbacks != null && callbacks.length > 0) {
        throw new UnsupportedCallbackException(callbacks[0], "No user interaction supported");
      }
    }
  }
}
