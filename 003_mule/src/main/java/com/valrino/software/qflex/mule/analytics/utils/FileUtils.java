package com.valrino.software.qflex.mule.analytics.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class FileUtils {

    /**
     * Finds the files and directories under the starting path whose relative path matches
     * any of the include glob patterns and none of the exclude glob patterns.
     * 
     * @param startingPath the directory to walk
     * @param includePatterns glob patterns to include; nothing is found if null or empty
     * @param excludePatterns glob patterns to exclude, may be null
     * @return the matching paths
     * @throws IOException
     */
    public static Set<Path> glob(Path startingPath, List<String> includePatterns, List<String> excludePatterns) throws IOException {
        // A HashSet, so the result has no defined order and each path appears once.
        Set<Path> findedPaths = new HashSet<Path>();

        // Returns before walking, so startingPath is not checked when there is nothing to include.
        if (includePatterns == null || includePatterns.size() == 0) return findedPaths;

        final List<PathMatcher> includeMatchers = new ArrayList<PathMatcher>();

        for (String includePattern : includePatterns) {
            includeMatchers.add(FileSystems.getDefault().getPathMatcher("glob:" + includePattern));
        }

        final List<PathMatcher> excludeMatchers = new ArrayList<PathMatcher>();

        if (excludePatterns != null) {
            for (String excludePattern : excludePatterns) {
                excludeMatchers.add(FileSystems.getDefault().getPathMatcher("glob:" + excludePattern));
            }
        }

        Files.walkFileTree(startingPath, new SimpleFileVisitor<Path>() {
            void find(Path path) {
                boolean matchFlag = false;

                for (PathMatcher includeMatcher : includeMatchers) {
                    if (includeMatcher.matches(startingPath.relativize(path))) {
                        matchFlag = true;
                        break;
                    }
                }

                // Excludes are only checked once an include has matched, and a matching exclude
                // always wins.
                if (matchFlag && excludeMatchers.size() > 0) {
                    for (PathMatcher excludeMatcher : excludeMatchers) {
                        if (excludeMatcher.matches(startingPath.relativize(path))) {
                            matchFlag = false;
                            break;
                        }
                    }
                }

                if (matchFlag) findedPaths.add(path);
            }

            @Override
            public FileVisitResult visitFile(Path file, java.nio.file.attribute.BasicFileAttributes attrs) {
                find(file);

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // Directories are candidates too, so the result can hold directories. The walk
                // always continues into a directory, so its children are still tested even when
                // the directory itself is excluded.
                find(dir);

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // An entry that cannot be read is skipped so the rest of the walk still runs.
                return FileVisitResult.CONTINUE;
            }
        });

        return findedPaths;
    }

    /**
     * Single-pattern form with no excludes.
     */
    public static Set<Path> glob(Path startingPath, String includePattern) throws IOException {
        List<String> includePatterns = new ArrayList<String>();
        includePatterns.add(includePattern);
        return glob(startingPath, includePatterns, null);
    }

    /**
     * Returns all regular files under the target path, sorted in reverse order.
     * 
     * @param targetPath
     * @return
     * @throws IOException
     */
    public static List<Path> getAllFilePaths(Path targetPath) throws IOException {
        // Reverse order of Path comparison, e.g. "a/c.txt" comes before "a/b.txt".
        return Files.walk(targetPath).filter(path -> Files.isRegularFile(path)).sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());
    }

    /**
     * Copies a file or directory into the target root, keeping its path relative to the source root.
     * 
     * @param sourcePath can be source file or source directory
     * @param sourceRootPath the top source directory path to determine relative path
     * @param targetRootPath the top target directory the relative path is resolved against
     * @param replace whether existing files inside a copied directory are overwritten
     * @throws IOException
     */
    public static void copyWithContents(Path sourcePath, Path sourceRootPath, Path targetRootPath,
            boolean replace) throws IOException {
        // Skip source path that does not exist.

        if (!Files.exists(sourcePath)) {
            return;
        }

        // Mirrors the source's position under its root, e.g. source /src/x/y.txt with root /src
        // and target /out gives /out/x/y.txt. sourcePath must lie under sourceRootPath.
        Path targetPath = targetRootPath.resolve(sourceRootPath.relativize(sourcePath));

        // The parent has to exist before a single file can be copied into it.
        Files.createDirectories(targetPath.getParent());

        if (Files.isRegularFile(sourcePath)) {
            // Without REPLACE_EXISTING this throws FileAlreadyExistsException when the target
            // exists, so replace has no effect on a single file.
            Files.copy(sourcePath, targetPath);
        } else if (Files.isDirectory(sourcePath)) {
            Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs)
                        throws IOException {
                    Path path = targetRootPath.resolve(sourceRootPath.relativize(dir));
                    if (!Files.exists(path)) {
                        Files.createDirectories(path);
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                    Path path = targetRootPath.resolve(sourceRootPath.relativize(file));

                    // An existing file is kept unless replace is set. REPLACE_EXISTING is needed
                    // because the target may already exist when replace is true.
                    if (!Files.exists(path) || replace) {
                        Files.copy(file, path, StandardCopyOption.REPLACE_EXISTING);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * Please use this method with care, it will delete a folder/file and all of its subfolders/files.
     * 
     * @param targetPath
     * @throws IOException
     */
    public static void removeWithContents(Path targetPath) throws IOException {
        // Reverse order puts children before their parent, so each directory is already empty when
        // it is deleted.
        for (Path path : Files.walk(targetPath).sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
            Files.delete(path);
        }
    }

    /**
     * 
     * @param folderPath
     * @return names of the subfolders
     * @throws IOException
     */
    public static String[] getSubfolders(String folderPath) throws IOException {

        File folder = new File(folderPath);
        // File.list returns null when folderPath is not a readable directory.
        return folder.list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });
    }

    public static void copyFile(String sourcePath, String targetPath) throws IOException {

        Files.copy(Paths.get(sourcePath), Paths.get(targetPath), StandardCopyOption.REPLACE_EXISTING);
    }

    public static String readFile(String path) throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        // Decoded as UTF-8.
        return new String(encoded, StandardCharsets.UTF_8);
    }

    public static String readFile(Path path) throws IOException {
        byte[] encoded = Files.readAllBytes(path);
        return new String(encoded, StandardCharsets.UTF_8);
    }

    public static String getResourceAbsolutePath(String path) {
        File source = new File(path);
        // A file-system path is tried first, then the classpath. Null is returned when neither has
        // it.
        if (source.exists()) {
            return source.getAbsolutePath();
        }

        ClassLoader classLoader = FileUtils.class.getClassLoader();
        URL sourceUrl = classLoader.getResource(path);
        if (sourceUrl == null) {
            return null;
        } else {
            return new File(sourceUrl.getFile()).getAbsolutePath();
        }
    }

    /**
     * Insert postfix before the extension, or at the end if there is no extension.
     * The path is returned unchanged if the file name already contains the postfix.
     * 
     * @param path
     *            the path to modify
     * @param postfix
     *            the postfix to insert
     * @return the modified path
     */
    public static String addFileNamePostfix(String path, String postfix) {

        // Text after the last separator. With no separator, lastIndexOf gives -1, so the whole
        // path is used.
        String fileName = path.substring(path.lastIndexOf(File.separatorChar) + 1, path.length());

        // Makes repeated calls leave the path unchanged.
        if (fileName.contains(postfix)) {
            return path;
        } else {
            int index = path.lastIndexOf(".");
            if (index < path.length() - fileName.length()) {
                return path + postfix;
            } else {
                // E.g. "out/report.csv" with "_v2" gives "out/report_v2.csv".
                return path.substring(0, index) + postfix + path.substring(index);
            }
        }
    }

    /**
     * Remove the last occurrence of the postfix if the file name contains it
     * 
     * @param path
     * @param postfix
     * @return
     */
    public static String removeFileNamePostfix(String path, String postfix) {

        String fileName = path.substring(path.lastIndexOf(File.separatorChar) + 1, path.length());

        if (!fileName.contains(postfix)) {
            return path;
        } else {
            // Removes the last occurrence, e.g. "report_v2.csv" without "_v2" gives "report.csv".
            int index = path.lastIndexOf(postfix);
            return path.substring(0, index) + path.substring(index + postfix.length());

        }
    }

    public static String getFileExtension(String path) {

        int index = path.lastIndexOf(".");
        // A trailing dot, as in "file.", yields "". Otherwise the result is lower-cased, e.g.
        // "A.XML" gives "xml".
        if (index < 0 || index == path.length() - 1) {
            return "";
        } else {
            return path.substring(index + 1).toLowerCase();
        }
    }
}
