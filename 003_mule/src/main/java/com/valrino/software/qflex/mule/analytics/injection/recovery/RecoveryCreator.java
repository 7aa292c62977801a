/*
 * Records how to undo each change before a file is touched. It copies the file's current content
 * into the originals folder under a random UUID name and adds a FileChange to the shared list,
 * either directly or under the library it belongs to. A wantTo method must be called before the
 * file is altered on disk, since the copy is taken at that moment. The inherited writeChanges must
 * be called afterwards, because nothing here writes changes.json.
 */
package com.valrino.software.qflex.mule.analytics.injection.recovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RecoveryCreator extends Recovery {

    private Map<Path, String> originalFileUuids;

    /**
     * Files.createDirectory fails if the folder already exists or its parent is missing, so no
     * creator can be built while an earlier snapshot is still present.
     */
    public RecoveryCreator(Path applicationFolderPath) throws IOException {
        super(applicationFolderPath);
        Files.createDirectory(recoveryFolderPath);
        Files.createDirectory(originalsFolderPath);
        originalFileUuids = new HashMap<>();
    }

    /**
     * Copies each Path at most once per creator: a later request for the same Path returns the
     * first UUID, so the saved copy holds the content from the first request.
     */
    private String saveOriginalFile(Path filePath) throws IOException {
        // Save original file
        String originalFileUuid;
        if (originalFileUuids.containsKey(filePath)) {
            originalFileUuid = originalFileUuids.get(filePath);
        } else {
            originalFileUuid = UUID.randomUUID().toString();
            Path copyFilePath = Paths.get(originalsFolderPath.toString(), originalFileUuid);
            Files.copy(filePath, copyFilePath, StandardCopyOption.REPLACE_EXISTING);
            originalFileUuids.put(filePath, originalFileUuid);
        }
        return originalFileUuid;
    }

    /**
     * Added files get no copy, as there is nothing to restore. Only the first request per relative
     * path is recorded, so modify followed by remove of the same file keeps the type modified.
     */
    private void wantToDoOperationInsideApplication(Path filePath, String type) throws IOException {
        String originalFileUuid = null;
        if (!type.equals(FileChange.AddedType)) {
            originalFileUuid = saveOriginalFile(filePath);
        }
        // Check if the file is already in undo list
        String relativeFilePath = applicationFolderPath.relativize(filePath).toString();
        FileChange fileChange = null;
        for (FileChange fileCh : changes.getFiles()) {
            if (fileCh.getFilePath().equals(relativeFilePath)) {
                fileChange = fileCh;
                break;
            }
        }
        if (fileChange == null) {
            fileChange = new FileChange(relativeFilePath, originalFileUuid, type);
            changes.getFiles().add(fileChange);
        }
    }

    public void wantToModifyFile(Path filePath) throws IOException {
        wantToDoOperationInsideApplication(filePath, FileChange.ModifiedType);
    }

    public void wantToAddFile(Path filePath) throws IOException {
        wantToDoOperationInsideApplication(filePath, FileChange.AddedType);
    }

    public void wantToRemoveFile(Path filePath) throws IOException {
        wantToDoOperationInsideApplication(filePath, FileChange.RemovedType);
    }

    /**
     * The library is recorded relative to the application folder but the file relative to
     * libraryFolderPath, so the restorer can resolve it against whatever folder it unpacks the
     * library into; the first request per file within a library wins.
     */
    private void wantToDoOperationInsideLibrary(Path filePath, Path libraryPath, Path libraryFolderPath, String type) throws IOException {
        String originalFileUuid = null;
        if (!type.equals(FileChange.AddedType)) {
            originalFileUuid = saveOriginalFile(filePath);
        }

        // Check if there is already some changes within that library
        String relativeLibraryPath = applicationFolderPath.relativize(libraryPath).toString();
        String relativeFilePath = libraryFolderPath.relativize(filePath).toString();
        LibraryChange libraryChange = null;
        for (LibraryChange libraryCh : changes.getLibs()) {
            if (libraryCh.getLibPath().equals(relativeLibraryPath)) {
                libraryChange = libraryCh;
                break;
            }
        }
        if (libraryChange != null) {
            // Check if the file is already in undo list
            FileChange fileChange = null;
            for (FileChange fileCh : libraryChange.getFiles()) {
                if (fileCh.getFilePath().equals(relativeFilePath)) {
                    fileChange = fileCh;
                    break;
                }
            }
            if (fileChange == null) {
                libraryChange.getFiles().add(new FileChange(relativeFilePath, originalFileUuid, type));
            }
        } else {
            libraryChange = new LibraryChange(relativeLibraryPath);
            libraryChange.getFiles().add(new FileChange(relativeFilePath, originalFileUuid, type));
            changes.getLibs().add(libraryChange);
        }

    }

    public void wantToModifyFileInsideLibrary(Path filePath, Path libraryPath, Path libraryFolderPath) throws IOException {
        wantToDoOperationInsideLibrary(filePath, libraryPath, libraryFolderPath, FileChange.ModifiedType);
    }

    public void wantToAddFileInsideLibrary(Path filePath, Path libraryPath, Path libraryFolderPath) throws IOException {
        wantToDoOperationInsideLibrary(filePath, libraryPath, libraryFolderPath, FileChange.AddedType);
    }

    public void wantToRemoveFileInsideLibrary(Path filePath, Path libraryPath, Path libraryFolderPath) throws IOException {
        wantToDoOperationInsideLibrary(filePath, libraryPath, libraryFolderPath, FileChange.RemovedType);
    }
}
