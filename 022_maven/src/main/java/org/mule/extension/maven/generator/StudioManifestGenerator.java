/*
 * Writes META-INF/MANIFEST.MF into the plugin output directory as a fixed block of OSGi bundle
 * headers. The blanks in that block are filled with the extension manifest name, the context's
 * symbolic name and timestamped bundle version, and the extension model's vendor. Only the
 * GenerationContext supplies inputs, so the symbolic name and version match the plugin jar name
 * built there.
 */
package org.mule.extension.maven.generator;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.io.IOUtils;
import org.apache.maven.plugin.MojoFailureException;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.extension.api.manifest.ExtensionManifest;

/**
 * Generates the MANIFEST.MF for the Studio Plugin
 */
public class StudioManifestGenerator
{
    private final ExtensionManifest manifest;
    private final ExtensionModel extensionModel;
    private final GenerationContext context;

    /**
     * Create a new object to generate the Eclipse Studio MANIFEST file.
     *
     * @param context
     *            The {@link GenerationContext} to use on generation
     */
    public StudioManifestGenerator(GenerationContext context)
    {
        this.manifest = context.getExtensionManifest();
        this.extensionModel = context.getExtensionModel();
        this.context = context;
    }

    /**
     * Generates the 'MANIFEST.MF' for the Studio Plugin
     *
     * @throws MojoFailureException
     */
    public void generate() throws MojoFailureException
    {
        PrintStream printStream = null;
        try
        {
            File manifestFile = new File(context.getPluginOutputDirectory(), "META-INF/MANIFEST.MF");
            // Creates META-INF under the plugin directory, since the PrintStream constructor does
            // not create missing directories.
            Files.createParentDirs(manifestFile);
            // Opening the stream truncates any existing manifest, so a rerun replaces it.
            printStream = new PrintStream(manifestFile);
            printStream.append(getManifestContents());
            // PrintStream reports write errors only through checkError, so the catch below sees
            // failures from creating directories or opening the file.
            printStream.flush();
        }
        catch (IOException e)
        {
            throw new MojoFailureException("Error occurred generating 'MANIFEST.MF' file", e);
        }
        finally
        {
            IOUtils.closeQuietly(printStream);
        }
    }

    private String getManifestContents()
    {
        // Lines starting with a space continue the previous header, so Require-Bundle lists three
        // bundles; singleton:=true on the symbolic name means only one version of the bundle can
        // be resolved at a time.
        return "Manifest-Version: 1.0\n" +
               "Bundle-ManifestVersion: 2\n" +
               "Bundle-Name: " + manifest.getName() + "\n" +
               "Bundle-SymbolicName: " + context.getSymbolicName() + ";singleton:=true\n" +
               "Bundle-Version: " + context.getBundleVersion() + "\n" +
               "Bundle-Vendor: " + extensionModel.getVendor() + "\n" +
               "Require-Bundle: org.eclipse.ui," + "\n" +
               " org.eclipse.core.runtime," + "\n" +
               " org.mule.tooling.core;bundle-version=\"1.0.0\"\n" +
               "Bundle-RequiredExecutionEnvironment: JavaSE-1.8\n" +
               "Bundle-ActivationPolicy: lazy\n" +
               "Eclipse-BundleShape: dir\n";
    }
}
