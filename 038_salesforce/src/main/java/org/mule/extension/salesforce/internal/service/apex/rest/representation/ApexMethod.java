/*
 * Serializable bean describing one Apex method: its name, an output parameter, an ordered list of
 * input parameters and the annotation that carries its HTTP method.
 */
package org.mule.extension.salesforce.internal.service.apex.rest.representation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes an Apex method: its name, input parameters, output and HTTP method annotation.
 */
public class ApexMethod implements Serializable {
	private static final long serialVersionUID = -5882717718632177146L;

	private Parameter output;
	private List<Parameter> inputParameters = new ArrayList<>();
	private String name;
	private Annotation httpMethodAnnotation;

	public ApexMethod() {

	}
	
	public Parameter getOutput() {
		return output;
	}

	public void setOutput(Parameter output) {
		this.output = output;
	}

	public List<Parameter> getInputParameters() {
		// Returns a copy, so changes to the returned list do not reach this method; use
		// addInputParameter or setInputParameters instead.
		return new ArrayList<>(inputParameters);
	}

	public void setInputParameters(List<Parameter> inputParameters) {
		// Copies into the existing list rather than keeping the caller's list; a null argument
		// clears it and then throws NullPointerException.
		this.inputParameters.clear();
		this.inputParameters.addAll(inputParameters);
	}

	public void addInputParameter(Parameter inputParameter) {
		this.inputParameters.add(inputParameter);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Annotation getHttpMethodAnnotation() {
		return httpMethodAnnotation;
	}

	public void setHttpMethodAnnotation(Annotation httpMethodAnnotation) {
		this.httpMethodAnnotation = httpMethodAnnotation;
	}

}
