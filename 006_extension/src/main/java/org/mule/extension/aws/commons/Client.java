/*
 * Holds a ClientBuilder together with one synchronous and one asynchronous client of the same AWS
 * client type. Each field is set and read independently, and a getter returns null until its
 * setter has run.
 */
package org.mule.extension.aws.commons;

import com.amazonaws.AmazonWebServiceClient;

public class Client<T extends AmazonWebServiceClient> {

    ClientBuilder<T> clientBuilder;
    private T syncClient;
    private T asyncClient;

    public ClientBuilder<T> getClientBuilder() {
        return clientBuilder;
    }

    public void setClientBuilder(ClientBuilder<T> clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    public void setSyncClient(T syncClient) { this.syncClient = syncClient;}

    public void setAsyncClient(T asyncClient) { this.asyncClient = asyncClient; }

    public T getSyncClient() { return syncClient; }

    public T getAsyncClient() { return asyncClient; }
}
