/*
 * Wraps the configured secret key as an immutable value; invalidate is empty, so disconnecting
 * releases nothing.
 */
package org.mule.extension.jwt.acqua.internal.connection;

public final class JwtAcquaConnection {

    private final String secretKey;

    public JwtAcquaConnection(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void invalidate() {}
}
