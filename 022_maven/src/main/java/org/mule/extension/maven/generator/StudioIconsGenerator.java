/*
 * Fills an icons folder inside the plugin output directory for Studio. It creates the folder and
 * its theme.light and theme.classic subfolders, walks the extension model to learn whether it has
 * any operation or any source, and then copies connector icons for operations and endpoint icons
 * for sources, in both themes and both sizes. Each icon comes from the project's own icons folder
 * when present, and otherwise from a generic icon on the plugin's classpath. Any other subfolders
 * of the project's icons folder are then copied as they are. Any exception becomes a
 * MojoFailureException.
 */
package org.mule.extension.maven.generator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.maven.plugin.MojoFailureException;
import org.mule.extension.maven.ExtensionMojoUtils;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.operation.HasOperationModels;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.source.HasSourceModels;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.api.meta.model.util.ExtensionWalker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the Icons to use for the Operation/Source.
 * If a Custom Icon could not be found, the Default one is used
 */
public class StudioIconsGenerator
{

    private static final Logger LOGGER = LoggerFactory.getLogger(StudioIconsGenerator.class);

    /**
     * The leading slash does not make the path absolute when used as a child in new File(parent,
     * child); it still resolves under the parent.
     */
    private static final String ICONS_FOLDER = "/icons";
    private static final String LARGE = "large";
    private static final String SMALL = "small";
    private static final String LIGHT_THEME = "theme.light";
    private static final String CLASSIC_THEME = "theme.classic";
    /**
     * The %s is filled with the extension namespace, or with "generic" for the fallback resource.
     */
    private static final String CONNECTOR = "%s-connector-";
    private static final String ENDPOINT = "%s-endpoint-";
    private static final String PNG_EXTENSION = ".png";
    /**
     * With namespace "http" this yields "http-connector-small.png" after formatting.
     */
    private static final String SUFFIX_CONNECTOR_SMALL_PNG = CONNECTOR + SMALL + PNG_EXTENSION;
    private static final String SUFFIX_CONNECTOR_LARGE_PNG = CONNECTOR + LARGE + PNG_EXTENSION;
    private static final String SUFFIX_ENDPOINT_SMALL_PNG = ENDPOINT + SMALL + PNG_EXTENSION;
    private static final String SUFFIX_ENDPOINT_LARGE_PNG = ENDPOINT + LARGE + PNG_EXTENSION;
    /**
     * Excluded from the bulk folder copy because copyIcon fills these two folders one icon at a
     * time.
     */
    private static final List<String> reservedFolderNames = Arrays.asList(LIGHT_THEME, CLASSIC_THEME);
    private static final String PATH_SEPARATOR = "/";

    private final ExtensionModel extensionModel;
    private final GenerationContext context;
    private final File projectBasedir;

    /**
     * Creates a new object to generate the Studio icons
     *
     * @param context
     *            The {@link GenerationContext} to use on generation
     */
    public StudioIconsGenerator(GenerationContext context)
    {
        this.projectBasedir = context.getMavenProject().getBasedir();
        this.extensionModel = context.getExtensionModel();
        this.context = context;
    }

    /**
     * Generates the Extension Icon to use in Studio
     *
     * @throws MojoFailureException
     */
    public void generate() throws MojoFailureException
    {
        try
        {
            File iconsFolder = new File(context.getPluginOutputDirectory(), ICONS_FOLDER);
            // The theme subfolders must exist before copyIcon writes into them, because Files.copy
            // does not create parent directories.
            ExtensionMojoUtils.createDirectoryIfNotExist(iconsFolder);
            ExtensionMojoUtils.createDirectoryIfNotExist(new File(iconsFolder, LIGHT_THEME));
            ExtensionMojoUtils.createDirectoryIfNotExist(new File(iconsFolder, CLASSIC_THEME));

            // AtomicReference holders let the anonymous walker set flags that belong to this
            // method; a flag only ever changes from false to true.
            AtomicReference<Boolean> hasOperations = new AtomicReference<>(false);
            AtomicReference<Boolean> hasSources = new AtomicReference<>(false);

            new ExtensionWalker()
            {
                @Override
                public void onOperation(HasOperationModels owner, OperationModel model)
                {
                    hasOperations.set(true);
                }

                @Override
                public void onSource(HasSourceModels owner, SourceModel model)
                {
                    hasSources.set(true);
                }
            }.walk(this.extensionModel);
            // Icons are copied only for the kinds of component the model has, so an extension with
            // only sources gets no connector icons.
            if (hasOperations.get())
            {
                createOperationIcon(iconsFolder);
            }
            if (hasSources.get())
            {
                createSourceIcon(iconsFolder);
            }
            //Now copy the theme folders into the plugin.
            copyThemesFolders(iconsFolder);
        }
        catch (Exception e)
        {
            // Wraps any exception, including runtime ones from the walker or a missing resource,
            // so the Maven build fails with one message.
            throw new MojoFailureException("An error occurred generating extensions Icons", e);
        }
    }

    /**
     * Copies four endpoint icons: large and small in the classic and light themes.
     */
    private void createSourceIcon(File iconsFolder) throws IOException
    {
        copyIcon(CLASSIC_THEME + PATH_SEPARATOR + SUFFIX_ENDPOINT_LARGE_PNG, iconsFolder);
        copyIcon(CLASSIC_THEME + PATH_SEPARATOR + SUFFIX_ENDPOINT_SMALL_PNG, iconsFolder);
        copyIcon(LIGHT_THEME + PATH_SEPARATOR + SUFFIX_ENDPOINT_LARGE_PNG, iconsFolder);
        copyIcon(LIGHT_THEME + PATH_SEPARATOR + SUFFIX_ENDPOINT_SMALL_PNG, iconsFolder);
    }

    /**
     * Copies four connector icons: small and large in the classic and light themes.
     */
    private void createOperationIcon(File iconsFolder) throws IOException
    {
        copyIcon(CLASSIC_THEME + PATH_SEPARATOR + SUFFIX_CONNECTOR_SMALL_PNG, iconsFolder);
        copyIcon(CLASSIC_THEME + PATH_SEPARATOR + SUFFIX_CONNECTOR_LARGE_PNG, iconsFolder);
        copyIcon(LIGHT_THEME + PATH_SEPARATOR + SUFFIX_CONNECTOR_SMALL_PNG, iconsFolder);
        copyIcon(LIGHT_THEME + PATH_SEPARATOR + SUFFIX_CONNECTOR_LARGE_PNG, iconsFolder);
    }

    /**
     * For example, "theme.classic/%s-endpoint-large.png" with namespace "http" reads
     * <basedir>/icons/theme.classic/http-endpoint-large.png and writes it to the same relative
     * path under the target icons folder.
     */
    private void copyIcon(String baseIconName, File iconsFolder) throws IOException
    {
        String extensionIconName = String.format(baseIconName, context.getExtensionPluginName());
        File extensionIcon = new File(projectBasedir, ICONS_FOLDER + PATH_SEPARATOR + extensionIconName);
        File destFile = new File(iconsFolder.getPath() + PATH_SEPARATOR + extensionIconName);
        if (extensionIcon.exists())
        {
            // Without a replace option, Files.copy throws FileAlreadyExistsException when the
            // target exists, and generate turns that into a MojoFailureException.
            Files.copy(extensionIcon.toPath(), destFile.toPath());
        }
        else
        {
            LOGGER.warn(
                    String.format("The icon [%s] was not found in the 'icons' folder. A generic one will be used instead.",
                                  extensionIconName));
            // The same template formatted with "generic", such as
            // "theme.classic/generic-endpoint-large.png", is looked up relative to the classpath
            // root of this class's loader.
            String genericIcon = String.format(baseIconName, "generic");
            try (InputStream resource = StudioIconsGenerator.class.getClassLoader().getResourceAsStream(genericIcon))
            {
                Files.copy(resource, destFile.toPath());
            }
        }
    }

    /**
     * Copies all Folders found in the icons directory of the Extension Project into the destination directory,
     * except the reserved theme folders (light and classic)
     *
     * @param destIconsFolder
     *            the destination of the icon folders.
     * @throws IOException
     */
    private void copyThemesFolders(File destIconsFolder) throws IOException
    {
        File extensionIconsFolder = new File(projectBasedir, ICONS_FOLDER);
        if (extensionIconsFolder.exists())
        {
            // Only directories are listed, so loose files at the top of the project's icons folder
            // are not copied.
            File[] themeFolders = extensionIconsFolder.listFiles((java.io.FileFilter) DirectoryFileFilter.DIRECTORY);
            for (File themeFolder : themeFolders)
            {
                if (!isReservedFolderName(themeFolder))
                {
                    // Copies the whole subtree of each non-reserved folder under the same name in
                    // the target icons folder.
                    FileUtils.copyDirectory(themeFolder, new File(destIconsFolder, themeFolder.getName()));
                }
            }
        }
    }

    private boolean isReservedFolderName(File themeFolder)
    {
        return reservedFolderNames.contains(themeFolder.getName());
    }
}
