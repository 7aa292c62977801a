/*
 * Adds Salesforce authentication to each streaming HTTP request. customize overrides a hook of
 * CustomJettyHttpClientTransport and receives the Jetty Request to change. It sets an "OAuth
 * <token>" Authorization header and four cookies: fixed locale and language values, the username
 * as login, and the bearer token as the sid session cookie. A debug log then lists the header and
 * the cookies with the token replaced by "****". Username and token are fixed at construction, so
 * using a different token needs a new transport.
 */
package org.mule.extension.salesforce.internal.service.streaming.transport;

import static java.lang.String.format;
import static java.util.stream.Collectors.toList;
import static org.mule.extension.helpers.logger.ConnectorLoggerImpl.quickMap;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.mule.extension.helpers.logger.ConnectorLogger;
import org.mule.extension.helpers.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;

/**
 * Extension specific class for adding in custom headers and cookies to the http transport for streaming.
 *
 */
public class CustomHttpTransport extends CustomJettyHttpClientTransport {

  private static final ConnectorLogger connectorLogger = ConnectorLoggerImpl.newInstance(CustomHttpTransport.class);

  private static final String AUTHORIZATION = "Authorization";
  private static final String LOCALEINFO_COOKIE = "com.salesforce.LocaleInfo";
  private static final String LANGUAGE_COOKIE = "language";
  private static final String LOGIN_COOKIE = "login";
  private static final String SESSIONID_COOKIE = "sid";

  /**
   * Sent as the login cookie on every request.
   */
  private final String username;
  /**
   * Used both in the Authorization header and as the sid cookie.
   */
  private final String bearerToken;

  /**
   * options, httpClient and streamingClient are handed unchanged to the parent transport.
   */
  public CustomHttpTransport(Map<String, Object> options, HttpClient httpClient, String username, final String bearerToken,
                             StreamingClient streamingClient) {
    super(options, httpClient, streamingClient);
    this.username = username;
    this.bearerToken = bearerToken;
  }

  @Override
  protected void customize(Request exchange) {
    List<HttpCookie> cookies = new ArrayList<>();
    // Locale and language cookies are constant for every request.
    cookies.add(new HttpCookie(LOCALEINFO_COOKIE, "us"));
    cookies.add(new HttpCookie(LANGUAGE_COOKIE, "en_US"));
    cookies.add(new HttpCookie(LOGIN_COOKIE, username));
    cookies.add(new HttpCookie(SESSIONID_COOKIE, bearerToken));
    // Example: token "abc123" gives the header value "OAuth abc123".
    String authHeader = String.format("OAuth %s", bearerToken);
    exchange.header(AUTHORIZATION, authHeader);

    // Cookies are added one by one to the same request that already carries the header.
    for (HttpCookie cookie : cookies) {
      exchange.cookie(cookie);
    }

    // The bearer token is masked so it never reaches the logs
    connectorLogger.debug("LongPollingTransport customization", () -> quickMap("Header",
                                                                               format("%s: %s", AUTHORIZATION, "OAuth ****"),
                                                                               "Cookies", cookies.stream()
                                                                                   .map((HttpCookie cookie) -> format("%s:%s",
                                                                                                                      cookie
                                                                                                                          .getName(),
                                                                                                                      SESSIONID_COOKIE
                                                                                                                          .equals(cookie
                                                                                                                              .getName())
                                                                                                                                  ? "****"
                                                                                                                                  : cookie
                                                                                                                                      .getValue()))
                                                                                   .collect(toList()).toString()));
  }
}
