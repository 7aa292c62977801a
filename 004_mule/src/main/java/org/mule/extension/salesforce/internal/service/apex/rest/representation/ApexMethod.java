/*
 * Describes one Apex method: its name, its output as a Parameter, its ordered input parameters and
 * the annotation carrying its HTTP verb. As in ApexClass, the input list is returned as a copy and
 * changes only through addInputParameter or setInputParameters.
 */
package org.mule.extension.salesforce.internal.service.apex.rest.representation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApexMethod implements Serializable {

  private static final long serialVersionUID = -5882717718632177146L;

  private Parameter output;

  private List<Parameter> inputParameters = new ArrayList<Parameter>();

  private String name;

  private Annotation httpMethodAnnotation;

  @NotNull
  public Parameter getOutput() {
    return output;
  }

  public void setOutput(@NotNull Parameter output) {
    this.output = output;
  }

  @NotNull
  public List<Parameter> getInputParameters() {
    return new ArrayList<>(inputParameters);
  }

  public void addInputParameter(@NotNull Parameter inputParameter) {
    this.inputParameters.add(inputParameter);
  }

  @NotNull
  public String getName() {
    return name;
  }

  public void setName(@NotNull String name) {
    this.name = name;
  }

  @Nullable
  public Annotation getHttpMethodAnnotation() {
    return httpMethodAnnotation;
  }

  public void setHttpMethodAnnotation(@NotNull Annotation httpMethodAnnotation) {
    this.httpMethodAnnotation = httpMethodAnnotation;
  }

  /**
   * Replaces the whole list, whereas addInputParameter appends one entry and keeps the order.
   */
  public void setInputParameters(@NotNull List<Parameter> inputParameters) {
    this.inputParameters.clear();
    this.inputParameters.addAll(inputParameters);
  }
}
