package org.mule.runtime.http.api.client.auth;

/** Stand-in: the authentication a client applies to a request (the runner's client applies none). */
public interface HttpAuthentication {
}
