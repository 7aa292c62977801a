/*
 * Supplies the input type for the headers of an Apex SOAP method call by loading one fixed JSON
 * schema from the classpath through MetadataUtil. The context and metadata key are ignored, so
 * every call builds its type from the same schema file.
 */
package org.mule.extension.salesforce.internal.metadata.headers;

import org.mule.extension.salesforce.internal.metadata.util.MetadataUtil;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

public class InvokeApexSoapMethodHeadersMetadataResolver implements InputTypeResolver {

  private static final String SCHEMA_FILE = "metadata/invokeApexSoapMethodHeaders.json";
  private static final String CATEGORY_NAME = "ApexSoapMetadataCategory";

  @Override
  public String getResolverName() {
    return InvokeApexSoapMethodHeadersMetadataResolver.class.getName();
  }

  @Override
  public String getCategoryName() {
    return CATEGORY_NAME;
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext context, Object key) throws MetadataResolvingException {
    return MetadataUtil.getTypeFromJsonSchema(SCHEMA_FILE);
  }
}
