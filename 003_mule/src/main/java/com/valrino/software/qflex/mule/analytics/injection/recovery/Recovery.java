/*
 * Base for creating and restoring a recovery snapshot of an application folder. It derives the
 * fixed locations of the .recovery folder, its originals subfolder and changes.json, and moves the
 * change list between memory and that JSON file with Jackson.
 */
package com.valrino.software.qflex.mule.analytics.injection.recovery;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Recovery {

    protected Path applicationFolderPath;
    protected Path recoveryFolderPath;
    protected Path originalsFolderPath;
    protected Path changesFilePath;

    protected Changes changes;

    public Recovery(Path applicationFolderPath) {
        this.applicationFolderPath = applicationFolderPath;
        recoveryFolderPath = Paths.get(applicationFolderPath.toString(), ".recovery");
        originalsFolderPath = Paths.get(recoveryFolderPath.toString(), "originals");
        changesFilePath = Paths.get(recoveryFolderPath.toString(), "changes.json");
        changes = new Changes();
    }

    /**
     * The folder's existence alone marks a snapshot as present; changes.json is not checked.
     */
    public boolean isRecoverable() {
        return Files.exists(recoveryFolderPath);
    }

    public void writeChanges() throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.writeValue(changesFilePath.toFile(), changes);
    }

    public void readChanges() throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        // Replaces the in-memory changes; Jackson relies on the no-argument constructors and
        // setters of the change classes.
        changes = objectMapper.readValue(changesFilePath.toFile(), Changes.class);
    }

}
