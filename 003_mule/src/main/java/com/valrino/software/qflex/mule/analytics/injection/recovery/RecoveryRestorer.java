/*
 * Undoes a recorded snapshot: it reads changes.json, returns each listed application file to its
 * saved state, rebuilds each changed library with its files restored, and then removes the
 * recovery folder. It does nothing when no recovery folder exists.
 */
package com.valrino.software.qflex.mule.analytics.injection.recovery;

import com.valrino.software.qflex.mule.analytics.utils.FileUtils;
import com.valrino.software.qflex.mule.analytics.utils.JarUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class RecoveryRestorer extends Recovery {

    public RecoveryRestorer(Path applicationFolderPath) {
        super(applicationFolderPath);
    }

    public void make() throws IOException {
        if (!isRecoverable()) {
            return;
        }
        readChanges();
        if (changes.getFiles() != null) {
            for (FileChange fileChange : changes.getFiles()) {
                Path absoluteFilePath = Paths.get(applicationFolderPath.toString(), fileChange.getFilePath());
                // Added and modified files are deleted first, then modified and removed files are
                // copied back from originals, so a modified file ends as its saved copy and an
                // added one is gone.
                if (fileChange.getType().equals(FileChange.AddedType) || fileChange.getType().equals(FileChange.ModifiedType)) {
                    Files.deleteIfExists(absoluteFilePath);
                }
                if (fileChange.getType().equals(FileChange.ModifiedType) || fileChange.getType().equals(FileChange.RemovedType)) {
                    Path originalFilePath = Paths.get(originalsFolderPath.toString(), fileChange.getOriginalUuid());
                    Files.copy(originalFilePath, absoluteFilePath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            for (LibraryChange libraryChange : changes.getLibs()) {
                Path libraryPath = Paths.get(applicationFolderPath.toString(), libraryChange.getLibPath());
                // Each library is unpacked into a fresh UUID-named folder beside the archive, the
                // recorded relative paths are resolved against it, and the archive is rebuilt from
                // that folder before it is removed.
                Path libraryFolderPath = Paths.get(libraryPath.getParent().toString(), UUID.randomUUID().toString());
                JarUtils.extract(libraryPath, libraryFolderPath);
                for (FileChange fileChange : libraryChange.getFiles()) {
                    Path filePath = Paths.get(libraryFolderPath.toString(), fileChange.getFilePath());
                    if (fileChange.getType().equals(FileChange.AddedType) || fileChange.getType().equals(FileChange.ModifiedType)) {
                        Files.deleteIfExists(filePath);
                    }
                    if (fileChange.getType().equals(FileChange.ModifiedType) || fileChange.getType().equals(FileChange.RemovedType)) {
                        Path originalFilePath = Paths.get(originalsFolderPath.toString(), fileChange.getOriginalUuid());
                        Files.copy(originalFilePath, filePath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                JarUtils.make(libraryFolderPath, libraryPath, true);
                FileUtils.removeWithContents(libraryFolderPath);
            }
        }
        // Removing the recovery folder is the last step, so an exception thrown earlier leaves the
        // snapshot and changes.json in place for another run.
        FileUtils.removeWithContents(recoveryFolderPath);
    }
}
