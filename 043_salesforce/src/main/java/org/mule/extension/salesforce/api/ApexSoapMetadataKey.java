/*
 * Names an Apex SOAP class and one of its web service methods as a two-part metadata key, with the
 * class name as part 1 and the method name as part 2. There are no setters: the runtime fills the
 * fields through the parameter annotations, so an instance built directly holds nulls.
 */
package org.mule.extension.salesforce.api;

import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyPart;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * An Apex SOAP class and the web service method of it to call.
 */
public class ApexSoapMetadataKey {

  @Parameter
  @MetadataKeyPart(order = 1)
  @DisplayName("Apex class name")
  private String className;

  @Parameter
  @MetadataKeyPart(order = 2)
  @DisplayName("Method name")
  private String methodName;

  public String getClassName() {
    return className;
  }

  public String getMethodName() {
    return methodName;
  }

  @Override
  public String toString() {
    // Shows both parts; a part that was never set prints as null.
    return "ApexSoapMetadataKey{className=" + className + ", methodName=" + methodName + "}";
  }
}
