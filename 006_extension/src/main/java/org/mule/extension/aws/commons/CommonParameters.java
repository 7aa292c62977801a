/*
 * Abstract base for AWS connection settings that stores optional proxy and timeout parameters and
 * mirrors each one into a ClientBuilder. The constructor calls the abstract setClientBuilder, so a
 * subclass must assign clientBuilder there. Every setter then writes its field and forwards the
 * same value to that builder. Subclasses also supply a default region and may override
 * getConfigRegion, which returns null here.
 */
package org.mule.extension.aws.commons;

import com.amazonaws.AmazonWebServiceClient;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public abstract class CommonParameters<T extends AmazonWebServiceClient> {

    @Parameter
    @Optional
    @Placement(order = 2)
    @DisplayName("Host")
    private String proxyHost;

    @Parameter
    @Optional
    @Placement(order = 3)
    @DisplayName("Port")
    private Integer proxyPort;

    @Parameter
    @Optional
    @Placement(order = 4)
    @DisplayName("Username")
    private String proxyUsername;

    @Parameter
    @Optional
    @Placement(order = 5)
    @DisplayName("Password")
    private String proxyPassword;

    @Parameter
    @Optional
    @Placement(order = 6)
    @DisplayName("Domain")
    private String proxyDomain;

    @Parameter
    @Optional
    @Placement(order = 7)
    @DisplayName("Workstation")
    private String proxyWorkstation;

    /**
     * Both timeouts default to 50000 when they are left unset in configuration.
     */
    @Parameter
    @Optional(defaultValue = "50000")
    @Placement(order = 8)
    private Integer socketTimeout;

    @Parameter
    @Optional(defaultValue = "50000")
    @Placement(order = 9)
    private Integer connectionTimeout;

    /**
     * Raw ClientBuilder assigned by the subclass's setClientBuilder during construction; every
     * setter below dereferences it, so it must be non-null before any of them is called.
     */
    protected ClientBuilder clientBuilder;

    public String getProxyUsername() {
        return proxyUsername;
    }

    /**
     * Keeps the local copy and the builder in step; calling this before clientBuilder is set
     * throws NullPointerException.
     */
    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
        clientBuilder.setProxyUsername(proxyUsername);
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
        clientBuilder.setProxyPort(proxyPort);
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
        clientBuilder.setProxyPassword(proxyPassword);
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        clientBuilder.setProxyHost(proxyHost);
    }

    public Integer getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(Integer socketTimeout) {
        this.socketTimeout = socketTimeout;
        clientBuilder.setSocketTimeout(socketTimeout);
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        clientBuilder.setConnectionTimeout(connectionTimeout);
    }

    public String getProxyDomain() {
        return proxyDomain;
    }

    public void setProxyDomain(String proxyDomain) {
        this.proxyDomain = proxyDomain;
        clientBuilder.setProxyDomain(proxyDomain);
    }

    public String getProxyWorkstation() {
        return proxyWorkstation;
    }

    public void setProxyWorkstation(String proxyWorkstation) {
        this.proxyWorkstation = proxyWorkstation;
        clientBuilder.setProxyWorkstation(proxyWorkstation);
    }

    /**
     * Returns null unless a subclass overrides it; unlike getDefaultRegion, overriding this is
     * optional.
     */
    protected String getConfigRegion(){return null;}

    protected abstract String getDefaultRegion();

    protected abstract void setClientBuilder();

    public ClientBuilder getClientBuilder() { return clientBuilder; }

    /**
     * setClientBuilder runs here, before the subclass's own field initializers, so an override
     * must not rely on subclass fields that are initialized in their declarations.
     */
    public CommonParameters() {
        setClientBuilder();
    }

}
