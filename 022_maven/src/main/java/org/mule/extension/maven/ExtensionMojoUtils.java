package org.mule.extension.maven;

import java.io.File;
import java.io.IOException;

/**
 * Helpers shared by the extension build goals.
 */
public class ExtensionMojoUtils
{
    /**
     * Creates the directory and any missing parents; an existing directory is left as it is.
     */
    public static void createDirectoryIfNotExist(File directory) throws IOException
    {
        if (!directory.isDirectory() && !directory.mkdirs())
        {
            throw new IOException("Could not create directory " + directory.getAbsolutePath());
        }
    }
}
