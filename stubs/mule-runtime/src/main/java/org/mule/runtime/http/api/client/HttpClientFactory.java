package org.mule.runtime.http.api.client;

/** Stand-in: makes HTTP clients from a configuration. */
public interface HttpClientFactory {

  HttpClient create(HttpClientConfiguration configuration);
}
