package com.valrino.software.qflex.mule.analytics.injection.recovery;

import java.util.ArrayList;
import java.util.List;

/**
 * One library of changes.json: its path relative to the application folder and the changes of the
 * files inside it.
 */
public class LibraryChange {

    private String libPath;
    private List<FileChange> files;

    public LibraryChange() {
        files = new ArrayList<>();
    }

    public LibraryChange(String libPath) {
        this();
        this.libPath = libPath;
    }

    public String getLibPath() {
        return libPath;
    }

    public void setLibPath(String libPath) {
        this.libPath = libPath;
    }

    public List<FileChange> getFiles() {
        return files;
    }

    public void setFiles(List<FileChange> files) {
        this.files = files;
    }
}
