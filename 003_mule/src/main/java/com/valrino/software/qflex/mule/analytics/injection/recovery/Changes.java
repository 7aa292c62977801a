/*
 * Change list that Jackson writes to and reads from JSON: files changed directly in the
 * application folder, and per-library groups of changed files, both starting as empty lists.
 */
package com.valrino.software.qflex.mule.analytics.injection.recovery;

import java.util.ArrayList;
import java.util.List;

public class Changes {

    private List<FileChange> files;
    private List<LibraryChange> libs;

    public Changes() {
        files = new ArrayList<>();
        libs = new ArrayList<>();
    }

    public List<FileChange> getFiles() {
        return files;
    }

    public void setFiles(List<FileChange> files) {
        this.files = files;
    }

    public List<LibraryChange> getLibs() {
        return libs;
    }

    public void setLibs(List<LibraryChange> libs) {
        this.libs = libs;
    }

}
