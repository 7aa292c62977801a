/*
 * Builds the Studio plugin.xml as a DOM and writes it, indented, into the plugin output directory.
 * The root plugin element holds two extension elements in a fixed order. The first is the core
 * contribution point, with an externalContribution element describing the extension's jars,
 * versions and XML namespace. The second is the Maven populate point, with one contribution-jar
 * element. The helpers create elements on the shared pluginDoc field, so they work only after
 * generate has created that document.
 */
package org.mule.extension.maven.generator;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.XmlDslModel;
import org.mule.runtime.extension.api.manifest.ExtensionManifest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates the 'plugin.xml' to use for Studio
 */
public class StudioPluginXmlGenerator
{
    private static final String CORE_CONTRIBUTION = "org.mule.tooling.core.contribution";
    private static final String MAVEN_POPULATE = "org.mule.tooling.maven.populate";
    private static final String CONTRIBUTION_JAR_TAG = "contribution-jar";
    private static final String EXTERNAL_CONTRIBUTION_TAG = "externalContribution";
    private final MavenProject project;
    private final ExtensionManifest manifest;
    private final ExtensionModel extensionModel;
    private final GenerationContext context;
    /**
     * Replaced at the start of each generate call and read by every helper through createElement.
     */
    private Document pluginDoc;

    /**
     * Creates a new object to generate the 'plugin.xml' file
     *
     * @param context
     *            The {@link GenerationContext} to use on generation
     */
    public StudioPluginXmlGenerator(GenerationContext context)
    {
        this.project = context.getMavenProject();
        this.manifest = context.getExtensionManifest();
        this.extensionModel = context.getExtensionModel();
        this.context = context;
    }

    /**
     * Generates the Eclipse Studio plugin.xml file
     *
     * @throws MojoFailureException
     */
    public void generate() throws MojoFailureException
    {
        try
        {
            // A fresh empty document on each call keeps repeated generate calls from piling up
            // elements.
            pluginDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

            Element pluginElement = pluginDoc.createElement("plugin");
            pluginDoc.appendChild(pluginElement);

            Element coreContributionExtension = createExtensionPoint(CORE_CONTRIBUTION);
            pluginElement.appendChild(coreContributionExtension);

            // The element is filled and attached after its parent is already in the tree; DOM
            // allows children to be added in either order.
            addExternalContribution(coreContributionExtension, manifest, extensionModel);

            addMavenPopulateExtensionPoint(pluginElement);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(pluginDoc);
            StreamResult result = new StreamResult(new File(context.getPluginOutputDirectory(), "plugin.xml"));

            // Writes to a file that already exists under this name.
            transformer.transform(source, result);
        }
        catch (Exception e)
        {
            // Any failure, from parser setup to writing the file, is wrapped so the build stops
            // with one message.
            throw new MojoFailureException("Error happened generating 'plugin.xml' file", e);
        }
    }

    private void addExternalContribution(Element extensionElement, ExtensionManifest manifest, ExtensionModel extensionModel)
            throws IOException, MojoFailureException
    {
        Element externalContributionElement = pluginDoc.createElement(EXTERNAL_CONTRIBUTION_TAG);
        externalContributionElement.setAttribute("name", manifest.getName());
        // Both version attributes take the raw project version, not the timestamped bundle version
        // used in the manifest.
        externalContributionElement.setAttribute("version", project.getVersion());
        externalContributionElement.setAttribute("minimumVersion", extensionModel.getMinMuleVersion().toCompleteNumericVersion());
        externalContributionElement.setAttribute("contributionVersion", project.getVersion());
        // With artifact name "foo-1.0.0" the three jar attributes become "foo-1.0.0.jar",
        // "foo-1.0.0-sources.jar" and "foo-1.0.0-javadoc.jar".
        externalContributionElement.setAttribute("contributionJar", context.getArtifactName() + ".jar");
        externalContributionElement.setAttribute("contributionSources", context.getArtifactName() + "-sources.jar");
        externalContributionElement.setAttribute("contributionJavaDocs", context.getArtifactName() + "-javadoc.jar");
        externalContributionElement.setAttribute("contributionLibPathInMule", "/plugins");
        externalContributionElement.setAttribute("contributionLibs", "./lib");
        externalContributionElement.setAttribute("contributionType", "mule-extension");
        // The namespace URI, schema location and prefix all come from the extension's XML DSL
        // model; the prefix is the same value used for the plugin directory name.
        XmlDslModel xmlDslModel = extensionModel.getXmlDslModel();
        externalContributionElement.setAttribute("contributionNamespace", xmlDslModel.getNamespaceUri());
        externalContributionElement.setAttribute("contributionNamespaceFile", xmlDslModel.getSchemaLocation());
        externalContributionElement.setAttribute("contributionNamespacePrefix", xmlDslModel.getNamespace());
        // A fixed file name; no file of this name is written by the generators shown here.
        externalContributionElement.setAttribute("extensionModel", "extension-model.json");
        extensionElement.appendChild(externalContributionElement);
    }

    /**
     * Appended after the core contribution, so it is the second extension element in the output.
     */
    private void addMavenPopulateExtensionPoint(Element pluginElement)
    {
        Element mavenPopulateExtension = createExtensionPoint(MAVEN_POPULATE);
        pluginElement.appendChild(mavenPopulateExtension);
        addJarContribution(mavenPopulateExtension);
    }

    private void addJarContribution(Element extensionElement)
    {
        Element contributionElement = pluginDoc.createElement(CONTRIBUTION_JAR_TAG);
        // Repeats the main jar name from the externalContribution element, both derived from the
        // context's artifact name.
        contributionElement.setAttribute("jar", context.getArtifactName() + ".jar");
        extensionElement.appendChild(contributionElement);
    }

    /**
     * Returns an element that is not yet attached; the caller must append it to the tree.
     */
    private Element createExtensionPoint(String point)
    {
        Element extensionElement = pluginDoc.createElement("extension");
        extensionElement.setAttribute("point", point);
        return extensionElement;
    }
}
