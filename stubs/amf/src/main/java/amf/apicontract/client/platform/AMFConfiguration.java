/*
 * Holds resource loaders and an execution environment; each with-method returns a new
 * configuration, and withResourceLoader puts its loader first.
 */
package amf.apicontract.client.platform;

import java.util.ArrayList;
import java.util.List;

import amf.core.client.platform.execution.ExecutionEnvironment;
import amf.core.client.platform.resource.ResourceLoader;

/** Stand-in for the model library's configuration: its resource loaders and execution environment. */
public class AMFConfiguration {

  private final List<ResourceLoader> resourceLoaders;
  private final ExecutionEnvironment executionEnvironment;

  AMFConfiguration(List<ResourceLoader> resourceLoaders, ExecutionEnvironment executionEnvironment) {
    this.resourceLoaders = resourceLoaders;
    this.executionEnvironment = executionEnvironment;
  }

  /** A copy that tries the given loader first. */
  public AMFConfiguration withResourceLoader(ResourceLoader loader) {
    List<ResourceLoader> loaders = new ArrayList<>();
    loaders.add(loader);
    loaders.addAll(resourceLoaders);
    return new AMFConfiguration(loaders, executionEnvironment);
  }

  public AMFConfiguration withExecutionEnvironment(ExecutionEnvironment environment) {
    return new AMFConfiguration(resourceLoaders, environment);
  }

  public AMFBaseUnitClient baseUnitClient() {
    return new AMFBaseUnitClient(this);
  }

  public AMFElementClient elementClient() {
    return new AMFElementClient(this);
  }

  List<ResourceLoader> resourceLoaders() {
    return resourceLoaders;
  }

  ExecutionEnvironment executionEnvironment() {
    return executionEnvironment;
  }
}
