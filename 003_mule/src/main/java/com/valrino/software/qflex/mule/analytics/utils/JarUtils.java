package com.valrino.software.qflex.mule.analytics.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

public class JarUtils {
    /**
     * 1 MiB, allocated anew for every file copied.
     */
    private static final int BUFFER_SIZE = 1024 * 1024 * 1;

    /**
     * Compress the folder to a jar file
     * 
     * @param sourceFolderPath
     * @param jarFilePath
     * @param overwrite
     * @throws IOException
     */
    public static void make(Path sourceFolderPath, Path jarFilePath, boolean overwrite) throws IOException {
        File sourceFolder = sourceFolderPath.toFile();

        // nothing to do unless the source is a directory
        if (!sourceFolder.isDirectory()) return;

        File jarFile = jarFilePath.toFile();

        // An existing jar is left untouched unless overwrite is set.
        if (jarFile.exists())
            if (!overwrite)
                return;
            else
                jarFile.delete();
        jarFile.createNewFile();
        try (FileOutputStream fos = new FileOutputStream(jarFile);
                // No manifest is written.
                JarOutputStream jos = new JarOutputStream(fos)) {
        // Top-level children become root entries, so the source folder's own name does not appear
        // in the jar.
        for (File entry : sourceFolder.listFiles())
            addFileToJar(entry, entry.getName(), jos);

        // Closing the jar stream writes the archive's central directory; the jar is unreadable
        // without it.
        jos.close();
        fos.close();
        }
    }

    /**
     * Adds a file, or a directory with all of its contents, to the jar under the given entry name.
     * 
     * @param fileToJar
     * @param jarEntryName
     * @param jarOutputStream
     * @throws IOException
     */
    private static void addFileToJar(File fileToJar, String jarEntryName, JarOutputStream jarOutputStream)
            throws IOException {
        if (fileToJar.isDirectory()) {
            // The trailing "/" is what makes JarEntry.isDirectory treat the entry as a directory.
            JarEntry jarEntry = new JarEntry(jarEntryName + "/");
            jarEntry.setTime(fileToJar.lastModified());
            jarOutputStream.putNextEntry(jarEntry);
            jarOutputStream.closeEntry();
            for (File childFile : fileToJar.listFiles()) {
                // Entry names always use "/", whatever the platform separator.
                addFileToJar(childFile, jarEntryName + "/" + childFile.getName(), jarOutputStream);
            }
        } else {
            FileInputStream fis = new FileInputStream(fileToJar);
            JarEntry jarEntry = new JarEntry(jarEntryName);
            jarEntry.setTime(fileToJar.lastModified());
            jarOutputStream.putNextEntry(jarEntry);
            byte[] bytes = new byte[BUFFER_SIZE];
            int length;
            // read returns -1 only at end of stream.
            while ((length = fis.read(bytes)) >= 0) {
                jarOutputStream.write(bytes, 0, length);
            }
            fis.close();
        }
    }

    /**
     * This method decompressed a jar file to a destination folder
     * 
     * @param jarFilePath
     * @param destFolderPath
     * @throws IOException
     */
    public static void extract(Path jarFilePath, Path destFolderPath) throws IOException {
        File destFolder = destFolderPath.toFile();
        // if the output directory doesn't exist, create it
        if (!destFolder.exists()) {
            // mkdir creates only the last level, so the parent of destFolderPath must exist.
            destFolder.mkdir();
        }
        JarFile jarFile = new JarFile(jarFilePath.toFile());
        try {
        Enumeration<JarEntry> enums = jarFile.entries();
        while (enums.hasMoreElements()) {
            JarEntry jarEntry = enums.nextElement();
            String filePath = destFolderPath + File.separator + jarEntry.getName();
            // skip entries that would end up outside the destination folder
            if (!new File(filePath).getCanonicalPath().startsWith(destFolder.getCanonicalPath() + File.separator)) {
                continue;
            }
            if (!jarEntry.isDirectory()) {

                InputStream is = jarFile.getInputStream(jarEntry);
                FileOutputStream fos = new FileOutputStream(filePath);
                byte[] bytes = new byte[BUFFER_SIZE];
                int read = 0;
                while ((read = is.read(bytes)) != -1) {
                    fos.write(bytes, 0, read);
                }
                fos.close();
                is.close();
            } else {
                // if the entry is a directory, make the directory
                File dir = new File(filePath);
                // Relies on directory entries coming before their files, which is the order make
                // writes them.
                dir.mkdir();
            }

        }
        } finally {
        jarFile.close();
        }
    }
}
