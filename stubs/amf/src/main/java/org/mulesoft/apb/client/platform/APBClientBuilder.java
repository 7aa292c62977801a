package org.mulesoft.apb.client.platform;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.mulesoft.apb.project.client.platform.environment.DependencyFetcher;

import amf.core.client.platform.resource.ResourceLoader;

/** Stand-in for the project builder's client builder: a client over an extracted API project folder. */
public class APBClientBuilder {

  private final DependencyFetcher fetcher;
  private final List<ResourceLoader> loaders = new ArrayList<>();

  public APBClientBuilder(DependencyFetcher fetcher) {
    this.fetcher = fetcher;
  }

  public APBClientBuilder withResourceLoaders(List<ResourceLoader> resourceLoaders) {
    loaders.addAll(resourceLoaders);
    return this;
  }

  public CompletableFuture<APBClient> build(String projectDirectory) {
    return CompletableFuture.supplyAsync(() -> new APBClient(new File(projectDirectory), loaders, fetcher));
  }
}
