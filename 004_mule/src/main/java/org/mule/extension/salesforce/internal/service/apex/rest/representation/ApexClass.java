/*
 * Models a parsed Apex class as a tree: fields as Parameter objects, methods as ApexMethod
 * objects, nested classes as further ApexClass nodes, plus one class annotation. The list getters
 * hand out copies and the setters refill the stored lists, so callers change the contents only
 * through the set and add methods. The class annotation also drives getUrlWildCardParameters,
 * which turns each asterisk in a urlMapping value into a numbered parameter label.
 */
package org.mule.extension.salesforce.internal.service.apex.rest.representation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ApexClass implements Serializable {

  private static final long serialVersionUID = -7159630473377702037L;

  /**
   * May stay null, in which case getUrlWildCardParameters returns an empty list.
   */
  private Annotation classAnnotation;

  private List<Parameter> members = new ArrayList<Parameter>();

  private List<ApexMethod> methods = new ArrayList<ApexMethod>();

  private List<ApexClass> innerClasses = new ArrayList<ApexClass>();

  private String name;

  public Annotation getClassAnnotation() {
    return classAnnotation;
  }

  public void setClassAnnotation(@NotNull Annotation classAnnotation) {
    this.classAnnotation = classAnnotation;
  }

  @NotNull
  public List<Parameter> getMembers() {
    return new ArrayList<>(members);
  }

  /**
   * Clears and refills the existing list instead of keeping the caller's list, so later changes to
   * the argument are not seen here.
   */
  public void setMembers(@NotNull List<Parameter> members) {
    this.members.clear();
    this.members.addAll(members);
  }

  public void addMembers(@NotNull List<Parameter> members) {
    this.members.addAll(members);
  }

  @NotNull
  public List<ApexMethod> getMethods() {
    return new ArrayList<>(methods);
  }

  public void setMethods(@NotNull List<ApexMethod> methods) {
    this.methods.clear();
    this.methods.addAll(methods);
  }

  public void addMethod(@NotNull ApexMethod method) {
    this.methods.add(method);
  }

  @NotNull
  public List<ApexClass> getInnerClasses() {
    return new ArrayList<>(innerClasses);
  }

  public void setInnerClasses(@NotNull List<ApexClass> innerClasses) {
    this.innerClasses.clear();
    this.innerClasses.addAll(innerClasses);
  }

  public void addInnerClass(@NotNull ApexClass innerClass) {
    this.innerClasses.add(innerClass);
  }

  @NotNull
  public String getName() {
    return name;
  }

  public void setName(@NotNull String name) {
    this.name = name;
  }

  /**
   * Collects the WildCards (*) that exist in the classAnnotation and returns them
   * as (Parameter1 .. ParameterN)
   * @return List of Strings that represent the parameter for the WildCard type
   */
  @NotNull
  public List<String> getUrlWildCardParameters() {

    List<String> result = new ArrayList<>();

    if (classAnnotation != null) {
      if ("urlMapping".equals(classAnnotation.getAttributeKey())) {
        if (classAnnotation.getAttributeValue() != null) {
          String urlCopy = classAnnotation.getAttributeValue();
          int index = urlCopy.indexOf("*");
          int count = 0;
          while (index != -1) {
            count++;
            urlCopy = urlCopy.substring(index + 1);
            index = urlCopy.indexOf("*");
            String parameterLabel = "Parameter" + count;
            result.add(parameterLabel);
          }
        }
      }
    }
    return result;
  }
}
