/*
 * One step of metadata building; enrich takes no arguments, so each implementation holds its own
 * inputs.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

public interface MetadataEnricher {

  void enrich();

}
