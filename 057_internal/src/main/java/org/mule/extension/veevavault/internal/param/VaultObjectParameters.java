/*
 * Groups the inputs of a bulk Vault object operation. The object name and the optional
 * CREATE/UPDATE option are metadata key parts 1 and 2, so together they form a two-part metadata
 * key. The declared CSV/JSON format and the content stream complete the inputs, and the stream
 * defaults to the flow payload. Object names are offered by VaultObjectValueProvider, while the
 * option and the format are limited to their enum constants.
 */
package org.mule.extension.veevavault.internal.param;

import java.io.InputStream;

import org.mule.extension.veevavault.internal.valueprovider.VaultObjectValueProvider;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyPart;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.values.OfValues;

public class VaultObjectParameters {

  /**
   * Vault Object Name
   */
  @Parameter
  @Summary("Provide object name to create on vault")
  @MetadataKeyPart(order = 1)
  @DisplayName("Object Name")
  @Expression(ExpressionSupport.SUPPORTED)
  @OfValues(VaultObjectValueProvider.class)
  String objectName;



  /**
   * Optional Vault Object option, either CREATE or UPDATE
   */
  @Parameter
  @Summary("Select object option - CREATE OR UPDATE")
  @MetadataKeyPart(order = 2)
  @DisplayName("Object Option")
  @Optional
  VaultObjectOptions vaultObjectOption;


  /**
   * Metadata format. Value must be either CSV or JSON
   */
  @Parameter
  @Summary("Select Metadata Type either CSV or JSON.")
  @DisplayName("Metadata Format")
  MetadataContentFormat metadataFormat;

  /**
   * Metadata content as an input stream. Defaults to the payload
   */
  @Parameter
  @Summary("Provide Vault Object metadata in CSV OR JSON format as Input Stream to create bulk object records on vault.")
  @Expression(ExpressionSupport.SUPPORTED)
  @DisplayName("Document Metadata")
  @Optional(defaultValue = "#[payload]")
  InputStream metadata;

  public MetadataContentFormat getMetadataFormat() {
    return metadataFormat;
  }

  public InputStream getMetadata() {
    return metadata;
  }

  public VaultObjectOptions getVaultObjectOption() {
    return vaultObjectOption;
  }

  /**
   * Supports expressions, so the value may be computed at run time rather than picked from the
   * provided list.
   */
  public String getObjectName() {
    return objectName;
  }
}
