/*
 * Bundles a source's expansion parameters and system query option parameters into one holder. Both
 * references are set once in the constructor, never reassigned, and returned as given, with no
 * null checks.
 */
package org.mule.extension.internal.sources;

public class SourceConfiguration {

  private final ExpansionParameters expansionParameters;
  private final SystemQueryOptionsParameters systemQueryOptionsParameters;

  public SourceConfiguration(ExpansionParameters expansionParameters,
                             SystemQueryOptionsParameters systemQueryOptionsParameters) {
    this.expansionParameters = expansionParameters;
    this.systemQueryOptionsParameters = systemQueryOptionsParameters;
  }

  public ExpansionParameters getExpansionParameters() {
    return expansionParameters;
  }

  public SystemQueryOptionsParameters getSystemQueryOptionsParameters() {
    return systemQueryOptionsParameters;
  }
}
