/*
 * Authenticates each outgoing Jetty request by overriding the customize hook of
 * CustomJettyHttpClientTransport. It sets an OAuth Authorization header and four cookies built
 * from the username and bearer token given at construction. It then writes a debug line listing
 * the header and cookies with the token masked.
 */
package org.mule.extension.salesforce.internal.service.streaming.transport;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;

/**
 * Transport that adds the authorization header and session cookies to each request
 */
public class CustomHttpTransport extends CustomJettyHttpClientTransport {

  /**
   * Per-instance logger, unlike the static one in ObjectStoreDataMigrator.
   */
  private final ConnectorLogger connectorLogger = ConnectorLoggerImpl.newInstance(CustomHttpTransport.class);

  private static final String AUTHORIZATION = "Authorization";

  private static final String LOCALEINFO_COOKIE = "com.salesforce.LocaleInfo";
  private static final String LANGUAGE_COOKIE = "language";
  private static final String LOGIN_COOKIE = "login";
  private static final String SESSIONID_COOKIE = "sid";

  private final String username;
  private final String bearerToken;

  /**
   * options and httpClient go to the superclass; the token is fixed for this instance, so using a
   * new token needs a new transport.
   */
  public CustomHttpTransport(Map<String, Object> options, HttpClient httpClient, String username, final String bearerToken) {
    super(options, httpClient);
    this.username = username;
    this.bearerToken = bearerToken;
  }


  @Override
  protected void customize(Request exchange) {
    List<HttpCookie> cookies = new ArrayList<>();

    // Locale and language cookie values are constants, the same for every user.
    cookies.add(new HttpCookie(LOCALEINFO_COOKIE, "us"));
    cookies.add(new HttpCookie(LANGUAGE_COOKIE, "en_US"));
    cookies.add(new HttpCookie(LOGIN_COOKIE, username));
    // The sid cookie carries the same bearer token as the header, so both credentials travel on
    // each customized request.
    cookies.add(new HttpCookie(SESSIONID_COOKIE, bearerToken));

    // For a token abc the header value becomes OAuth abc.
    String authHeader = String.format("OAuth %s", bearerToken);
    exchange.header(AUTHORIZATION, authHeader);
    // Cookies are added to the request object passed in, each time customize runs.
    for (HttpCookie cookie : cookies) {
      exchange.cookie(cookie);
    }

    // The bearer token is masked so it does not end up in the logs
    connectorLogger.debug("LongPollingTransport customization",
                          () -> ConnectorLoggerImpl.quickMap("Header",
                                         String.format("%s: %s", AUTHORIZATION, "OAuth ****"),
                                         "Cookies",
                                         cookies
                                             .stream()
                                             .map(cookie -> String.format("%s:%s", cookie.getName(),
                                                                          SESSIONID_COOKIE.equals(cookie.getName()) ? "****"
                                                                              : cookie.getValue()))
                                             .collect(Collectors.toList())
                                             .toString()));
  }
}
