package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.param.QuerySetting;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/**
 * <p> The QueryInputTypeResolver class is responsible for returning the
 * input Metadata schema attached to the VQL Query operation. </p>
 */
public class QueryInputTypeResolver extends BaseMetadataResolver implements InputTypeResolver<QuerySetting> {

  @Override
  public String getCategoryName() {
    return "vql-query";
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext context, QuerySetting query)
      throws MetadataResolvingException, ConnectionException {

    // These inherited fields are overwritten on every call, so the instance keeps the loader and
    // builder of the last context.
    typeLoader = context.getTypeLoader();
    typeBuilder = context.getTypeBuilder();

    // The input is always described as a plain string, whatever the query setting holds.
    return typeBuilder.stringType().build();
  }

}
