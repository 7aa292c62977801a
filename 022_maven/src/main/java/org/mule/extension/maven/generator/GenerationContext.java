/*
 * Works out, once and in its constructor, every name, version and directory the Studio plugin
 * generators share, and creates the plugin output directory as a side effect. The icon, manifest
 * and plugin.xml generators each take one instance and only read from it through the getters. The
 * bundle version is the project version in complete numeric form plus a timestamp taken at
 * construction, so the feature and plugin jar names differ between builds made in different
 * minutes. Everything is final, so one instance stays fixed for the whole generation run.
 */
package org.mule.extension.maven.generator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.maven.project.MavenProject;
import org.mule.extension.maven.ExtensionMojoUtils;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.XmlDslModel;
import org.mule.runtime.extension.api.manifest.ExtensionManifest;

/**
 * Stores the different values used during the Studio Plugin generation
 */
public final class GenerationContext
{

    private static final String STUDIO_PREFIX = "org.mule.tooling.ui.extension.";
    private static final String STUDIO_CONTRIBUTION = "org.mule.tooling.ui.contribution";
    /**
     * Minute-precision qualifier, so two contexts built within the same minute get the same bundle
     * version.
     */
    private static final SimpleDateFormat STUDIO_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmm");

    private final String artifactName;
    private final String bundleVersion;
    private final String featureId;
    private final String featureJarName;
    private final String extensionPluginName;
    private final String pluginJarName;
    private final String symbolicName;
    private final MavenProject project;
    private final Category extensionCategory;
    private final ExtensionManifest manifest;
    private final ExtensionModel extensionModel;
    private final File outputDirectory;
    private final File classesDirectory;
    private final File pluginOutputDirectory;

    public GenerationContext(MavenProject project, ExtensionManifest manifest, ExtensionModel extensionModel, File outputDirectory) throws IOException {
        this.project = project;
        this.manifest = manifest;
        this.extensionModel = extensionModel;
        // The complete numeric minimum Mule version is the last segment of both the feature id and
        // the symbolic name.
        String completeMinMuleVersion = extensionModel.getMinMuleVersion().toCompleteNumericVersion();
        // The version needs to ensure that it will get the latest
        this.bundleVersion = buildVersion(project.getVersion());
        this.extensionPluginName = getExtensionNamespace(extensionModel);
        // For example, artifact id "mule-module-foo" with a minimum version rendered as "4.0.0"
        // gives "org.mule.tooling.ui.extension.foo.4.0.0".
        this.featureId = STUDIO_PREFIX + removeMuleModulePrefix(project.getArtifactId()) + "." + completeMinMuleVersion;
        // Feature id and timestamped bundle version joined by an underscore, plus ".jar".
        this.featureJarName = featureId + "_" + bundleVersion + ".jar";
        // Uses the XML namespace rather than the artifact id, so the symbolic name follows the
        // extension's DSL prefix.
        this.symbolicName = STUDIO_CONTRIBUTION + "." + extensionPluginName + "." + completeMinMuleVersion;
        this.pluginJarName = symbolicName + "_" + bundleVersion + ".jar";
        // Built from the raw project version, not the timestamped bundle version; plugin.xml
        // derives the contribution jar names from this value.
        this.artifactName = project.getArtifactId() + "-" + project.getVersion();
        this.extensionCategory = extensionModel.getCategory();
        this.outputDirectory = outputDirectory;
        this.classesDirectory = new File(outputDirectory, "classes");
        // Resolves to <outputDirectory>/classes/<namespace>, the root that all generators write
        // into.
        this.pluginOutputDirectory = new File(classesDirectory, extensionPluginName);
        // Created here so the generators can write straight into it; an IOException from this call
        // leaves no context built.
        ExtensionMojoUtils.createDirectoryIfNotExist(pluginOutputDirectory);
    }

    /**
     * Combines the complete numeric form of the project version with the current time in
     * yyyyMMddHHmm, for example "1.2.0" becomes "1.2.0." followed by the twelve-digit timestamp.
     */
    private static String buildVersion(String version)
    {
        final String completeNumericVersion = new MuleVersion(version).toCompleteNumericVersion();
        final String versionQualifier = STUDIO_DATE_FORMAT.format(new Date());

        return completeNumericVersion + "." + versionQualifier;
    }

    public String getExtensionPluginName()
    {
        return extensionPluginName;
    }

    public String getFeatureId()
    {
        return featureId;
    }

    public String getFeatureJarName()
    {
        return featureJarName;
    }

    public String getPluginJarName()
    {
        return pluginJarName;
    }

    public String getSymbolicName()
    {
        return symbolicName;
    }

    public String getBundleVersion()
    {
        return bundleVersion;
    }

    public String getArtifactName()
    {
        return artifactName;
    }

    public Category getExtensionCategory()
    {
        return extensionCategory;
    }

    public MavenProject getMavenProject()
    {
        return project;
    }

    public ExtensionManifest getExtensionManifest()
    {
        return manifest;
    }

    public ExtensionModel getExtensionModel()
    {
        return extensionModel;
    }

    /**
     * Only a leading "mule-module-" is stripped: "mule-module-http" gives "http", while
     * "my-mule-module-x" is returned unchanged.
     */
    private String removeMuleModulePrefix(String artifactId)
    {
        String muleModulePrefix = "mule-module-";
        if (artifactId.startsWith(muleModulePrefix))
        {
            return artifactId.substring(muleModulePrefix.length());
        }
        else
        {
            return artifactId;
        }
    }

    public File getPluginOutputDirectory()
    {
        return pluginOutputDirectory;
    }

    public File getOutputDirectory()
    {
        return outputDirectory;
    }

    public File getClassesDirectory()
    {
        return classesDirectory;
    }

    /**
     * The namespace serves as the plugin directory name and as the middle part of the symbolic
     * name.
     */
    private String getExtensionNamespace(ExtensionModel extensionModel)
    {
        XmlDslModel xmlDslModel = extensionModel.getXmlDslModel();
        return xmlDslModel.getNamespace();
    }
}
