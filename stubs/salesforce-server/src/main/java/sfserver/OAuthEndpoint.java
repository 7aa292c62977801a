package sfserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the OAuth token endpoint (/services/oauth2/token): the password grant of a known connected app, and the
 * JWT bearer grant (issuer = the app's client id, subject ("sub", or the older "prn") = the user, signed RS256 with the key of the app's certificate
 * when the app has one). The reply names the instance the session is valid on.
 */
public class OAuthEndpoint implements HttpHandler {

  private final Org org;
  private final String instanceUrl;
  private final String clientId;
  private final String clientSecret;
  private final java.security.cert.Certificate certificate;
  private final Gson gson = new Gson();

  public OAuthEndpoint(Org org, String instanceUrl, String clientId, String clientSecret,
                       java.security.cert.Certificate certificate) {
    this.org = org;
    this.instanceUrl = instanceUrl;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.certificate = certificate;
  }

  private boolean signed(String[] parts) {
    if (certificate == null) {
      // With no certificate, any signature passes here, while Salesforce always checks the JWT
      // signature against the connected app's certificate.
      return true;
    }
    try {
      java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
      signature.initVerify(certificate);
      signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
      return signature.verify(Base64.getUrlDecoder().decode(parts[2]));
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    try (InputStream in = exchange.getRequestBody()) {
      for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
        int equals = pair.indexOf('=');
        if (equals > 0) {
          form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                   URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
      }
    }
    String grant = form.getOrDefault("grant_type", "");
    String userId = null;
    String error = null;
    if (grant.equals("password")) {
      if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
        error = "invalid_client";
      } else {
        userId = org.authenticate(form.get("username"), form.get("password"));
        error = userId == null ? "invalid_grant" : null;
      }
    } else if (grant.equals("urn:ietf:params:oauth:grant-type:jwt-bearer")) {
      String[] parts = form.getOrDefault("assertion", "").split("\\.");
      Map<?, ?> claims = parts.length == 3 ? gson.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]),
                                                                         StandardCharsets.UTF_8), Map.class) : null;
      // Only the issuer and subject claims are read, so the audience and expiry claims that
      // Salesforce requires are not checked in this stub.
      if (claims == null || !clientId.equals(claims.get("iss"))) {
        error = "invalid_client_id";
      } else if (!signed(parts)) {
        error = "invalid_grant";
      } else {
        userId = org.userByName(String.valueOf(claims.get("sub") != null ? claims.get("sub") : claims.get("prn")));
        error = userId == null ? "invalid_grant" : null;
      }
    } else {
      error = "unsupported_grant_type";
    }
    Map<String, Object> reply = new LinkedHashMap<>();
    int status;
    if (error == null) {
      status = 200;
      reply.put("access_token", org.openSession(userId));
      reply.put("instance_url", instanceUrl);
      reply.put("id", instanceUrl + "/id/" + org.orgId + "/" + userId);
      reply.put("token_type", "Bearer");
      reply.put("issued_at", String.valueOf(System.currentTimeMillis()));
      // The signature here is just the Base64 of the user id, unlike Salesforce, which signs the
      // identity URL and issue time with the client secret.
      reply.put("signature", Base64.getEncoder().encodeToString(userId.getBytes(StandardCharsets.UTF_8)));
    } else {
      status = 400;
      reply.put("error", error);
      reply.put("error_description", error.equals("invalid_grant") ? "authentication failure" : error.replace('_', ' '));
    }
    byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
