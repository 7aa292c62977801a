/*
 * Maven artifact handler that adds nothing over DefaultArtifactHandler: every override below only
 * calls the parent, so behaviour, defaults and stored values are exactly the parent's, and the
 * class offers the same two constructors and public setters.
 */
package org.mule.extension.maven;

import org.apache.maven.artifact.handler.DefaultArtifactHandler;

/**
 * {@link MuleArtifactHandler} extends {@link DefaultArtifactHandler} to allow setting extension
 */
public class MuleArtifactHandler extends DefaultArtifactHandler
{
    public MuleArtifactHandler()
    {
        super();
    }

    /**
     * Creates the instance associated to type
     *
     * @param type
     *            Generate the handler for the type specified
     */
    public MuleArtifactHandler(String type)
    {
        // The type is kept by the parent, which falls back to it for the extension and packaging
        // while those have not been set.
        super(type);
    }

    @Override
    public String getExtension()
    {
        // Returns whatever setExtension stored, or the parent's fallback to the type when nothing
        // was set.
        return super.getExtension();
    }

    @Override
    public void setExtension(String extension)
    {
        super.setExtension(extension);
    }

    @Override
    public String getType()
    {
        return super.getType();
    }

    @Override
    public String getClassifier()
    {
        return super.getClassifier();
    }

    @Override
    public String getDirectory()
    {
        return super.getDirectory();
    }

    @Override
    public String getPackaging()
    {
        return super.getPackaging();
    }

    @Override
    public boolean isIncludesDependencies()
    {
        return super.isIncludesDependencies();
    }

    @Override
    public void setIncludesDependencies(boolean includesDependencies)
    {
        super.setIncludesDependencies(includesDependencies);
    }

    @Override
    public String getLanguage()
    {
        return super.getLanguage();
    }

    @Override
    public void setLanguage(String language)
    {
        super.setLanguage(language);
    }

    @Override
    public boolean isAddedToClasspath()
    {
        return super.isAddedToClasspath();
    }

    @Override
    public void setAddedToClasspath(boolean addedToClasspath)
    {
        super.setAddedToClasspath(addedToClasspath);
    }
}
