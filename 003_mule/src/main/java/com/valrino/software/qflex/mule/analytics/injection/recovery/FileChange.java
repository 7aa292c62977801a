/*
 * One recorded file change: its path relative to the application or library folder, the name of
 * its saved original, and which of the three change types it is.
 */
package com.valrino.software.qflex.mule.analytics.injection.recovery;

public class FileChange {

    public static final String ModifiedType = "modified";
    public static final String AddedType = "added";
    public static final String RemovedType = "removed";

    private String filePath;
    /**
     * Null for added files, which have no original to restore; otherwise the file name of the copy
     * in the originals folder.
     */
    private String originalUuid;
    private String type;

    public FileChange() {
    }

    public FileChange(String filePath, String originalUuid, String type) {
        this.filePath = filePath;
        this.originalUuid = originalUuid;
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getOriginalUuid() {
        return originalUuid;
    }

    public void setOriginalUuid(String originalUuid) {
        this.originalUuid = originalUuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
