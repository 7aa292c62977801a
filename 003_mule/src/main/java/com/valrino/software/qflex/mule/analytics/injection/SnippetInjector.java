/*
 * Common base for the snippet injectors: it reads the shared parameters, loads the snippet text,
 * and hands it with each file's bytes to the subclass's makeForFile. make fills the snippet field
 * before calling process, and process is skipped when the snippet is null.
 */
package com.valrino.software.qflex.mule.analytics.injection;

import com.valrino.software.qflex.mule.analytics.utils.FileUtils;
import com.valrino.software.qflex.mule.analytics.utils.FreemarkerTemplateEvaluator;

public abstract class SnippetInjector extends FormattedUpdatingInjector {

    protected String sourcePath;
    protected boolean evaluate;
    protected String injectionMode;
    protected String snippet;

    /**
     * Subclasses call this after assigning parameters and chain to it first. evaluate is unboxed,
     * so a missing value throws NullPointerException. getSnippet later overwrites the snippet
     * value read here.
     */
    protected void getProperties() {
        super.getProperties();
        sourcePath = (String)parameters.get("sourcePath");
        evaluate = (Boolean)parameters.get("evaluate");
        injectionMode = (String)parameters.get("injectionMode");
        snippet = (String)parameters.get("snippet");
    }

    protected void make() throws Exception {
        getSnippet();
        if (snippet == null) return;
        process();
    }

    /**
     * With evaluate set, the file at sourcePath is rendered as a FreeMarker template with the
     * parameters map. Otherwise the path is resolved as a resource and read as is, throwing when
     * it cannot be found.
     */
    protected void getSnippet() throws Exception {
        if (evaluate) {
            snippet = FreemarkerTemplateEvaluator.evaluateFileToString(sourcePath, parameters);
        } else {
            String sourceAbsolutePath = FileUtils.getResourceAbsolutePath(sourcePath);
            if (sourceAbsolutePath == null) {
                throw new Exception("File " + sourcePath + " isn't found");
            }
            snippet = FileUtils.readFile(sourceAbsolutePath);
        }
    }

    protected byte[] makeForFile(byte[] content, FileMetadata fileMetadata) throws Exception {

        return makeForFile(content, snippet, fileMetadata);
    }

    protected abstract byte[] makeForFile(byte[] content, String snippet, FileMetadata fileMetadata) throws Exception;
}
