/*
 * Inserts a snippet into the text of a file, decoded as UTF-8, at every match of each configured
 * regular expression. Depending on the injection mode, the snippet goes before the match, after
 * it, or in its place. Patterns run in list order, and each one scans the text left by the ones
 * before it, so a later pattern can match inside a snippet already inserted. New bytes are
 * returned only when some pattern matched; otherwise the result is null.
 */
package com.valrino.software.qflex.mule.analytics.injection;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnippetByRegexInjector extends SnippetInjector {

    private List<String> placePatterns;

    /**
     * parameters must be assigned before getProperties runs, because getProperties and its
     * superclass versions read from that map.
     */
    public SnippetByRegexInjector(Map<String, Object> parameters) {
        this.parameters = parameters;
        getProperties();
    }

    protected void getProperties() {
        super.getProperties();
        placePatterns = (List<String>) parameters.get("placePatterns");
    }

    protected byte[] makeForFile(byte[] content, String snippet, FileMetadata fileMetadata) throws Exception {

        if (content == null || content.length == 0) return null;

        if (placePatterns == null || placePatterns.size() == 0) return null;

        boolean fileChanged = false;

        // Uses UTF-8, here and in getBytes below.
        String contentStr = new String(content, StandardCharsets.UTF_8);

        for (String placePattern : placePatterns) {

            StringBuffer contentBuffer = new StringBuffer();

            Pattern pattern = Pattern.compile(placePattern);
            Matcher matcher = pattern.matcher(contentStr);

            int start = 0;
            boolean found = false;

            // start holds the end of the previous match, or 0 before the first match, so the next
            // line copies only the unmatched text between two matches.
            while (matcher.find()) {

                if (matcher.start() > 0) contentBuffer.append(contentStr.substring(start , matcher.start()));

                // The mode is parsed for each match, so an unknown mode throws only once a pattern
                // matches. insert-after and insert-inside both take the default branch. Example:
                // text a1b, pattern \d, snippet X gives aX1b for insert-before, aXb for replace
                // and a1Xb otherwise.
                switch (SnippetInjectionMode.fromString(injectionMode)) {
                    case InsertBefore:
                        contentBuffer.append(snippet);
                        contentBuffer.append(matcher.group());
                        break;
                    case Replace:
                        contentBuffer.append(snippet);
                        break;
                    default:
                        contentBuffer.append(matcher.group());
                        contentBuffer.append(snippet);
                }

                start = matcher.end();
                found = true;
            }

            if (found) {

                // Copies the text after the final match; without this step everything after the
                // last match would be lost.
                if (start < contentStr.length()) contentBuffer.append(contentStr.substring(start));

                contentStr = contentBuffer.toString();

                fileChanged = true;
            }
        }

        if (fileChanged) return contentStr.getBytes(StandardCharsets.UTF_8);

        return null;
    }
}
