package org.mule.extension.salesforce.internal.service.apex.rest.representation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * It is used to represent a method available from the ApexClass.
 */
public class ApexMethod implements Serializable
{

	private static final long serialVersionUID = -5882717718632177146L;
	
	/**
     * The Apex method output
     */
	private Parameter output;

    /**
     * The Apex method input parameters
     */
	private List<Parameter> inputParameters = new ArrayList<>();

    /**
     * The Apex method name
     */
	private String name;

    /**
     * The Apex method annotation
     */
	private Annotation httpMethodAnnotation;

	/**
	 * @return the output
	 */
	public Parameter getOutput()
	{
		return output;
	}

	/**
	 * @param output the output to set
	 */
	public void setOutput(Parameter output)
	{
		this.output = output;
	}

	/**
	 * @return a copy of the inputParameters
	 */
	public List<Parameter> getInputParameters()
	{
		// Returns a new list, so callers cannot add or remove parameters of this method through
		// it. The Parameter objects themselves are shared, not copied.
		return new ArrayList<>(inputParameters);
	}
	

	public void addInputParameter(Parameter inputParameter) 
	{
		this.inputParameters.add(inputParameter);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public Annotation getHttpMethodAnnotation()
	{
		return httpMethodAnnotation;
	}
	
	public void setHttpMethodAnnotation(Annotation httpMethodAnnotation)
	{
		this.httpMethodAnnotation = httpMethodAnnotation;
	}

    /**
     * Replaces the current input parameters with the given ones.
     */
	public void setInputParameters(List<Parameter> inputParameters)
	{
		// Empties and refills the owned list rather than keeping the caller's list, so later
		// changes to the argument do not reach this method. A null argument throws only after the
		// list has already been emptied.
		this.inputParameters.clear();
		this.inputParameters.addAll(inputParameters);
	}
}
