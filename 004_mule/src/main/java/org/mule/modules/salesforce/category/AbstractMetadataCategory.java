package org.mule.modules.salesforce.category;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.SObjectMetadataAgregator;
import org.mule.extension.salesforce.internal.datasense.util.enricher.MetadataEnricherFactory;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.modules.salesforce.config.AbstractConfig;
import org.mule.modules.salesforce.exception.SalesforceConnectionException;
import org.mule.modules.salesforce.extension.operation.SalesforceConnectorOperations;
import org.mule.runtime.api.metadata.MetadataKey;

/**
 * Class which calls on the specific method for each category to build metadata for datasense.
 */
public class AbstractMetadataCategory {

  /**
   * Set once by the constructor and read by subclasses only through the getters.
   */
  private SalesforceConnectorOperations connector;
  private AbstractConfig config;

  protected MetadataEnricherFactory currentMetadataEnricherFactory;
  protected DynamicObjectBuilderManager currentDynamicObjectBuilderManager;

  /**
   * Per-request state: each entry point overwrites the key before the prepare hooks run, so the
   * hooks see the key of the current call.
   */
  protected MetadataKey currentMetadataKey;

  protected SObjectMetadataAgregator sObjectMetadataAgregator;

  /**
   * Class which calls on the specific method for each category to build metadata for datasense.
   *
   * @param connector connector
   * @param config config
   */
  public AbstractMetadataCategory(SalesforceConnectorOperations connector, AbstractConfig config){
    this.connector = connector;
    this.config = config;
  }

  /**
   * Hook that does nothing by default; a category sets currentMetadataEnricherFactory here for
   * output metadata.
   */
  protected void prepareOutputMetadataEnricherFactory(String sObjectType){
    //need to be implemented by category
  }

  /**
   * Hook that does nothing by default; a category sets currentMetadataEnricherFactory here for
   * input metadata.
   */
  protected void prepareInputMetadataEnricherFactory(String sObjectType){
    //need to be implemented by category
  }

  protected void prepareDynamicMetadataBuilderManager(){
    //need to be implemented by category
    new BaseTypeBuilder(JavaTypeLoader.JAVA);
  }

  /**
   * Computed metadata for a SObject
   * Could be overridden if needed
   * @return metadata collected from the processed fields
   * @throws SalesforceConnectionException
   */
  protected MetadataType computeMetadata() throws SalesforceConnectionException{
    // Requires currentDynamicObjectBuilderManager to be set beforehand, typically by
    // prepareDynamicMetadataBuilderManager.
    return getCollectedMetadataFromProcessedFields();
  }

  protected void setCurrentMetadataKey(MetadataKey currentMetadataKey) {
    this.currentMetadataKey = currentMetadataKey;
  }

  protected void setCurrentDynamicObjectBuilderManager(DynamicObjectBuilderManager currentDynamicObjectBuilderManager) {
    this.currentDynamicObjectBuilderManager = currentDynamicObjectBuilderManager;
  }

  protected DynamicObjectBuilderManager getCurrentDynamicObjectBuilderManager() {
    return currentDynamicObjectBuilderManager;
  }

  /**
   * Throws NullPointerException if no builder manager was set for this request.
   */
  protected MetadataType getCollectedMetadataFromProcessedFields() {
    return currentDynamicObjectBuilderManager.getMetadata();
  }

  protected MetadataEnricherFactory getCurrentMetadataEnricherFactory(){
    return currentMetadataEnricherFactory;
  }

  /**
   * Getter config
   * @return config
   */
  public AbstractConfig getConfig() {
    return config;
  }

  /**
   * Getter of connector
   * @return SalesforceConnector
   */
  public SalesforceConnectorOperations getConnector() {
    return connector;
  }

}
