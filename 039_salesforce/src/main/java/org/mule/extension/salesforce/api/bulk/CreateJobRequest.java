/*
 * Gathers the settings for creating a bulk job: the external ID field name, the content type and
 * the concurrency mode. The Mule extension framework exposes each one as a @Parameter and fills it
 * in; callers read them back through the getters.
 */
package org.mule.extension.salesforce.api.bulk;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

public class CreateJobRequest {

  @Parameter
  @Optional
  private String externalIdFieldName;

  @Parameter
  @Optional
  private ContentType contentType;

  @Parameter
  @Optional
  private ConcurrencyMode concurrencyMode;

  public String getExternalIdFieldName() {
    return externalIdFieldName;
  }

  public void setExternalIdFieldName(String externalIdFieldName) {
    this.externalIdFieldName = externalIdFieldName;
  }

  public ConcurrencyMode getConcurrencyMode() {
    return concurrencyMode;
  }

  public void setConcurrencyMode(ConcurrencyMode concurrencyMode) {
    this.concurrencyMode = concurrencyMode;
  }

  public ContentType getContentType() {
    return contentType;
  }

  public void setContentType(ContentType contentType) {
    this.contentType = contentType;
  }
}
