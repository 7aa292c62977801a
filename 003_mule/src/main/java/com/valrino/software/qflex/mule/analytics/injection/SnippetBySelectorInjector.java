/*
 * Inserts a snippet into UTF-8 markup text at the elements chosen by a selector made of tag names,
 * attributes and ::first or ::last steps. Elements are found by plain string search. parseSelector
 * turns the selector parameter into a list of levels. makeForFile resolves the first level against
 * the whole text and each later level against the inner content of the previous level's matches,
 * carrying absolute offsets in FoundTag. findTagsInsideContent does the searching:
 * parseTagAttributes and compareTagAttributesWithSelector filter by attributes, and
 * findEndTagStartIndex pairs each start tag with its closing tag. The matched spans are then
 * spliced with the snippet according to the injection mode.
 */
package com.valrino.software.qflex.mule.analytics.injection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnippetBySelectorInjector extends SnippetInjector {

    /**
     * Raw selector text from the selector parameter; it is parsed again on every makeForFile call
     * into the selector field.
     */
    private String selectorString;

    private List<SelectorLevel> selector;

    public SnippetBySelectorInjector(Map<String, Object> parameters) {
        this.parameters = parameters;
        getProperties();
    }

    protected void getProperties() {
        super.getProperties();
        selectorString = (String) parameters.get("selector");
    }

    protected byte[] makeForFile(byte[] content, String snippet, FileMetadata fileMetadata) throws Exception {

        if (content == null || content.length == 0) return null;

        // parseSelector returns null on a syntax error, and the check below then returns null,
        // just as it does for a file with no matching element.
        selector = parseSelector();

        if (selector == null || selector.size() == 0) return null;

        String contentStr = new String(content, StandardCharsets.UTF_8);

        List<FoundTag> foundTags = null;

        // foundTags stays null until the first level runs and then holds the matches of the latest
        // level. Example: for body > div, the first pass finds body elements and the second pass
        // searches only their inner content for div.
        for (SelectorLevel selectorLevel : selector) {
            if (foundTags != null) {
                List<FoundTag> newFoundTags = new ArrayList<>();
                for (FoundTag foundTag : foundTags) {
                    //auto closed tags have no inner content to search in
                    if (foundTag.getInnerContent() == null) continue;
                    // The offset is the absolute index just after the parent's '>', so the indices
                    // found in the inner content still point into contentStr.
                    newFoundTags.addAll(findTagsInsideContent(foundTag.getInnerContent(),
                            foundTag.getStartTagEndIndex() + 1,
                            selectorLevel));
                }
                foundTags = newFoundTags;
            } else {
                foundTags = findTagsInsideContent(contentStr, 0, selectorLevel);
                // An empty first level stops the loop. An empty later level needs no break,
                // because the following levels then iterate over nothing.
                if (foundTags.size() == 0) break;
            }
        }

        if (foundTags == null || foundTags.size() == 0) return null;

        StringBuffer newContentBuffer = new StringBuffer();

        int lastIndex = 0;

        // The splice needs the tags in document order and without overlap, since each step copies
        // from lastIndex up to the next tag's start.
        for (FoundTag foundTag : foundTags) {

            // fromString runs once per tag and throws IllegalArgumentException for an unrecognised
            // injectionMode.
            switch (SnippetInjectionMode.fromString(injectionMode)) {
                case InsertBefore:
                    newContentBuffer.append(contentStr.substring(lastIndex, foundTag.getStartTagStartIndex()));
                    newContentBuffer.append(snippet);
                    newContentBuffer.append(contentStr.substring(foundTag.getStartTagStartIndex(), foundTag.getTagEndIndex()));
                    break;
                case InsertInside:
                    // For a self-closed tag the slice stops before its '/' and '>', so the element
                    // is rewritten as an open and close pair around the snippet. Example: <a
                    // x="1"/> becomes <a x="1">, then the snippet, then </a>.
                    if (foundTag.isAutoClosed()) {
                        newContentBuffer.append(contentStr.substring(lastIndex, foundTag.getStartTagStartIndex()));
                        newContentBuffer.append(contentStr.substring(foundTag.getStartTagStartIndex(), foundTag.getStartTagEndIndex() - 1));
                        newContentBuffer.append(">");
                        newContentBuffer.append(snippet);
                        newContentBuffer.append("</" + foundTag.getTagName() + ">");
                    } else {
                        // Copies through the start tag's '>', so the snippet becomes the first
                        // thing inside the element, followed by the original inner content and
                        // closing tag.
                        newContentBuffer.append(contentStr.substring(lastIndex, foundTag.getStartTagEndIndex() + 1));
                        newContentBuffer.append(snippet);
                        newContentBuffer.append(contentStr.substring(foundTag.getStartTagEndIndex() + 1, foundTag.getTagEndIndex()));
                    }
                    break;
                case Replace:
                    // The element itself is not copied; moving lastIndex past it below drops it
                    // from the output.
                    newContentBuffer.append(contentStr.substring(lastIndex, foundTag.getStartTagStartIndex()));
                    newContentBuffer.append(snippet);
                    break;
                default:
                    // insert-after lands here and copies through the element's end, so the snippet
                    // follows it directly.
                    newContentBuffer.append(contentStr.substring(lastIndex, foundTag.getTagEndIndex()));
                    newContentBuffer.append(snippet);
            }

            // getTagEndIndex is exclusive, so the next copy starts at the first character after
            // this element.
            lastIndex = foundTag.getTagEndIndex();
        }

        // Copies the tail after the last element; once any tag was found, bytes are always
        // returned.
        newContentBuffer.append(contentStr.substring(lastIndex));

        // Encoded with UTF-8, as in the decoding above.
        return newContentBuffer.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * One step of the parsed selector. tagName stays null on ::first and ::last steps, which set
     * first or last instead. tagAttributes holds the name and value pairs a matching tag must
     * carry, with an empty value for a bare [name].
     */
    class SelectorLevel {
        private String tagName;
        private Map<String, String> tagAttributes = new HashMap<String, String>();
        private boolean directChildren;
        private boolean first;
        private boolean last;

        public String getTagName() {
            return tagName;
        }

        public void setTagName(String tagName) {
            this.tagName = tagName;
        }

        public Map<String, String> getTagAttributes() {
            return tagAttributes;
        }

        public void setTagAttributes(Map<String, String> tagAttributes) {
            this.tagAttributes = tagAttributes;
        }

        public boolean isDirectChildren() {
            return directChildren;
        }

        public void setDirectChildren(boolean directChildren) {
            this.directChildren = directChildren;
        }

        public boolean isFirst() {
            return first;
        }

        public void setFirst(boolean first) {
            this.first = first;
        }

        public boolean isLast() {
            return last;
        }

        public void setLast(boolean last) {
            this.last = last;
        }
    }

    /*
       selector format : selector-level ( '>' selector-level )*
       selector-level  ::= ( <tag-name> | '::first' | '::last' ) < tag-attributes >?
       tag-attributes  ::= ( '[' tag-attribute ']' )*
       tag-attribute   ::= (<atr-name> = <atr-value> | <atr-name>)
       atr-value       ::= plain value | '...' | "..."

       '::first' and '::last' can't be used on the first level
    */
    private List<SelectorLevel> parseSelector() {

        // Returns null when it meets a level that starts with '[', an empty name before '[',
        // ::first or ::last on the first level, or a '[' with no later ']'.
        List<SelectorLevel> selector = new ArrayList<SelectorLevel>();

        //remove surrounding spaces
        String selectorStr = selectorString.trim();

        //extract quoted values
        Map<String, String> quotedValuesMap = new HashMap<>();

        // Quoted values are lifted out first, so that '>', '[', ']' and '=' inside quotes cannot
        // disturb the splitting below. The counter makes each placeholder key distinct.
        int quotedValuesIndex = 0;

        //until any quotes remains
        while (true) {
            //find minimum of two quote types
            int startDoubleQuoteIndex = selectorStr.indexOf("\"");
            int startSingleQuoteIndex = selectorStr.indexOf("'");
            int minIndex = -1;
            if (startDoubleQuoteIndex >= 0 && (minIndex < 0 || startDoubleQuoteIndex < minIndex))
                minIndex = startDoubleQuoteIndex;
            if (startSingleQuoteIndex >= 0 && (minIndex < 0 || startSingleQuoteIndex < minIndex))
                minIndex = startSingleQuoteIndex;

            if (minIndex == -1) break;

            //replace the quoted value with a placeholder and store the value in a map
            String quote;
            int startQuoteIndex;
            if (minIndex == startDoubleQuoteIndex) {
                quote = "\"";
                startQuoteIndex = startDoubleQuoteIndex;
            } else {
                quote = "'";
                startQuoteIndex = startSingleQuoteIndex;
            }
            int endQuoteIndex = selectorStr.indexOf(quote, startQuoteIndex + 1);
            if (endQuoteIndex == -1) break; //it's an error actually

            String unquotedValue = selectorStr.substring(startQuoteIndex + 1, endQuoteIndex);

            String substitution = "AAAEEUUEEAAA" + quotedValuesIndex; //placeholder unlikely to clash with a real value from selector
            quotedValuesIndex++;

            quotedValuesMap.put(substitution, unquotedValue);

            // The placeholder replaces the whole quoted span, quotes included. Example:
            // a[title='x>y'] becomes a[title=placeholder 0], and the map holds x>y for that key,
            // so the later split on '>' sees only one level.
            String newSelectorStr = selectorStr.substring(0, startQuoteIndex) + substitution;
            if (endQuoteIndex < selectorStr.length() - 1)
                newSelectorStr += selectorStr.substring(endQuoteIndex + 1);

            selectorStr = newSelectorStr;
        }

        //process selector levels
        String hierarchySplits[] = selectorStr.split(">");

        //iterate hierarchy levels
        int level = 0;
        // Each '>'-separated piece is one level. level counts the pieces, so ::first and ::last
        // can be refused on the first one.
        for (String hierarchySplit : hierarchySplits) {

            hierarchySplit = hierarchySplit.trim();

            SelectorLevel selectorLevel = new SelectorLevel();

            //extract tag and attributes if they are present
            String tagNameString;

            int firstAttrStartIndex = hierarchySplit.indexOf("[");
            if (firstAttrStartIndex == -1) {
                tagNameString = hierarchySplit; //no attributes
            } else {
                //if attributes are present must have a name
                if (firstAttrStartIndex == 0) return null;
                tagNameString = hierarchySplit.substring(0, firstAttrStartIndex).trim();
                if (tagNameString.isEmpty()) return null;
            }

            //parse tag name
            if (tagNameString.equals("::first")) {
                //first or last selectors could not be the first elements
                if (level == 0) return null;
                selectorLevel.setFirst(true);
            } else if (tagNameString.equals("::last")) {
                //first or last selectors could not be the first elements
                if (level == 0) return null;
                selectorLevel.setLast(true);
            } else {
                selectorLevel.setTagName(tagNameString);
            }

            //if attributes are present parse them and add to the level
            if (firstAttrStartIndex >= 0) {
                // Attributes are read bracket by bracket: [a=b][c] gives a with value b and c with
                // an empty value. Text between a ']' and the next '[' is ignored.
                int startIndex = firstAttrStartIndex;
                while (true) {
                    int endIndex = hierarchySplit.indexOf("]", startIndex + 1);
                    //syntax error
                    if (endIndex == -1) return null;

                    String attribute = hierarchySplit.substring(startIndex + 1, endIndex);

                    String attrName;
                    String attrValue;
                    //attribute can have a name and a value
                    int nameValueSeparatorIndex = attribute.indexOf("=");
                    if (nameValueSeparatorIndex >= 0) {
                        // The split happens at the first '=' only, so [a=b=c] gives name a and
                        // value b=c.
                        attrName = attribute.substring(0, nameValueSeparatorIndex);
                        attrValue = attribute.substring(nameValueSeparatorIndex + 1);
                    } else {
                        //or can have just a name
                        attrName = attribute;
                        attrValue = "";
                    }

                    // Trimming comes before the lookup, because only a value that is exactly a
                    // placeholder is mapped back to its quoted text.
                    attrName = attrName.trim();
                    attrValue = attrValue.trim();
                    //try to revert substitution of quoted value
                    if (quotedValuesMap.get(attrValue) != null) attrValue = quotedValuesMap.get(attrValue);

                    // A repeated attribute name overwrites the earlier pair, so the last one wins.
                    selectorLevel.getTagAttributes().put(attrName, attrValue);

                    //try to find next attribute
                    startIndex = hierarchySplit.indexOf("[", endIndex + 1);
                    if (startIndex < 0) break;
                }
            }

            selector.add(selectorLevel);

            level++;
        }

        return selector;
    }

    /**
     * Takes the text up to the first space as the tag name, or the whole trimmed text when there
     * is no space. Example: div class='x' gives div.
     */
    private String parseTagName(String tagString) {
        int spaceIndex = tagString.indexOf(" ");
        if (spaceIndex == -1) return tagString.trim();
        return tagString.substring(0, spaceIndex);
    }

    /**
     * Parses the text between a tag name and its '>' into a name and value map, taking tokens from
     * the left. A quoted value is read only when written as name= directly before the quote. An
     * unquoted id=x is stored as the name id=x with an empty value. Parsing stops at the first
     * token it cannot read and returns the pairs found so far.
     */
    private Map<String, String> parseTagAttributes(String tagAttributesString) {

        Map<String, String> tagAttributes = new HashMap<>();

        while (true) {

            tagAttributesString = tagAttributesString.trim();

            if (tagAttributesString.isEmpty()) break;

            //find minimum from a space, a quoted string or a named quoted string
            int spaceIndex = tagAttributesString.indexOf(" ");
            int startDoubleQuoteIndex = tagAttributesString.indexOf("\"");
            int startSingleQuoteIndex = tagAttributesString.indexOf("'");

            int minIndex = -1;
            if (spaceIndex >= 0 && (minIndex < 0 || spaceIndex < minIndex))
                minIndex = spaceIndex;
            if (startDoubleQuoteIndex >= 0 && (minIndex < 0 || startDoubleQuoteIndex < minIndex))
                minIndex = startDoubleQuoteIndex;
            if (startSingleQuoteIndex >= 0 && (minIndex < 0 || startSingleQuoteIndex < minIndex))
                minIndex = startSingleQuoteIndex;

            if (minIndex == -1) { //means just one attribute left
                tagAttributes.put(tagAttributesString, "");
                break;
            } else if (minIndex == spaceIndex) { //if just attribute and no value
                tagAttributes.put(tagAttributesString.substring(0, spaceIndex), "");
                tagAttributesString = tagAttributesString.substring(spaceIndex + 1);
            } else if (minIndex == startDoubleQuoteIndex || minIndex == startSingleQuoteIndex) {
                //we found a quoted part which means the text before "=" is the attribute name
                //and the quoted part is the attribute value

                String quote;
                int startQuoteIndex;
                if (minIndex == startDoubleQuoteIndex) {
                    quote = "\"";
                    startQuoteIndex = startDoubleQuoteIndex;
                } else {
                    quote = "'";
                    startQuoteIndex = startSingleQuoteIndex;
                }

                int nameValueSeparatorIndex = tagAttributesString.indexOf("=");
                //"=" splits name and value, it should be before the quote
                if (nameValueSeparatorIndex > startQuoteIndex) break;

                //now let's find the second quote that should go right after value
                int endQuoteIndex = tagAttributesString.indexOf(quote, startQuoteIndex + 1);
                if (endQuoteIndex == -1) break;

                // The name is the text before '=' and the value is trimmed, so title=" v " stores
                // v under title.
                String attrName = tagAttributesString.substring(0, nameValueSeparatorIndex).trim();
                if (attrName.isEmpty()) break;

                String attrValue = tagAttributesString.substring(startQuoteIndex + 1, endQuoteIndex).trim();

                tagAttributes.put(attrName, attrValue);

                // Resumes just after the closing quote. Example: a="1" b='2' yields a with 1 on
                // this pass and b with 2 on the next one.
                tagAttributesString = tagAttributesString.substring(endQuoteIndex + 1);
            }
        }

        return tagAttributes;
    }

    /**
     * True when every attribute pair of the selector level is on the tag with an exactly equal
     * value. Extra tag attributes are ignored, and a level without attributes matches any tag.
     */
    private boolean compareTagAttributesWithSelector(Map<String, String> tagAttributes, SelectorLevel selectorLevel) {
        boolean compareFlag = true;
        //iterate selector attributes - needs to have all the them with the same values
        for (String attrName : selectorLevel.getTagAttributes().keySet()) {
            if (!tagAttributes.containsKey(attrName) ||
                    !tagAttributes.get(attrName).equals(selectorLevel.getTagAttributes().get(attrName))) {
                compareFlag = false;
                break;
            }
        }
        return compareFlag;
    }

    /**
     * Walks forward from fromIndex. It raises a counter at each same-named start tag, not
     * self-closed, that precedes the next "</tagName>" and lowers it at each closing tag, until the
     * counter drops to zero or below. Returns the last closing tag index seen, or -1 when none remains.
     */
    private int findEndTagStartIndex(String tagName, String content, int fromIndex) {
        String startTagWrapped = "<" + tagName;
        String endTagWrapped = "</" + tagName + ">";

        int endTagStartIndex = -1;
        // The caller passes fromIndex just past the opening tag's '>', so that tag is already
        // counted by the starting value of 1. Example: in <a><a>x</a></a> from index 3, the inner
        // <a> raises the count to 2, </a> at 7 lowers it to 1, and </a> at 11 lowers it to 0, so
        // 11 is returned.
        int needToCloseCount = 1;
        do {
            endTagStartIndex = content.indexOf(endTagWrapped, fromIndex);
            if (endTagStartIndex == -1) break;

            int otherStartTagStartIndex = content.indexOf(startTagWrapped, fromIndex);

            // The next-character check keeps <ab from counting as <a. A '/' just before the next
            // '>' marks a self-closed tag of the same name, which is not counted.
            if (otherStartTagStartIndex > 0 && otherStartTagStartIndex < endTagStartIndex) {
                char nextChar = content.charAt(otherStartTagStartIndex + startTagWrapped.length());
                int otherStartTagEndIndex = content.indexOf(">", otherStartTagStartIndex);
                if ((Character.isWhitespace(nextChar) || nextChar == '>' || nextChar == '/')
                        && content.charAt(otherStartTagEndIndex - 1) != '/')
                    needToCloseCount++;
                // Resuming just past the name means the same closing tag is found again on the
                // next pass and weighed against the next opening tag.
                fromIndex = otherStartTagStartIndex + startTagWrapped.length();
            } else {
                needToCloseCount--;
                fromIndex = endTagStartIndex + endTagWrapped.length();
            }
        } while (needToCloseCount > 0);

        return endTagStartIndex;
    }

    /**
     * Position of one matched element in the full file text. startTagStartIndex is its '<' and
     * startTagEndIndex is the '>' of its start tag. The two end-tag indices mark the '<' and '>'
     * of its closing tag and are -1 when the tag is self-closed. innerContent is the text between
     * the tags, null when self-closed, and later levels search it.
     */
    class FoundTag {
        private int startTagStartIndex;
        private int startTagEndIndex;
        private int endTagStartIndex;
        private int endTagEndIndex;
        private boolean autoClosed;
        private String tagName;
        private String innerContent;

        public FoundTag(int startTagStartIndex, int startTagEndIndex, int endTagStartIndex, int endTagEndIndex, boolean autoClosed, String tagName, String innerContent) {
            this.startTagStartIndex = startTagStartIndex;
            this.startTagEndIndex = startTagEndIndex;
            this.endTagStartIndex = endTagStartIndex;
            this.endTagEndIndex = endTagEndIndex;
            this.autoClosed = autoClosed;
            this.tagName = tagName;
            this.innerContent = innerContent;
        }

        public int getStartTagStartIndex() {
            return startTagStartIndex;
        }

        public void setStartTagStartIndex(int startTagStartIndex) {
            this.startTagStartIndex = startTagStartIndex;
        }

        public int getStartTagEndIndex() {
            return startTagEndIndex;
        }

        public void setStartTagEndIndex(int startTagEndIndex) {
            this.startTagEndIndex = startTagEndIndex;
        }

        public int getEndTagStartIndex() {
            return endTagStartIndex;
        }

        public void setEndTagStartIndex(int endTagStartIndex) {
            this.endTagStartIndex = endTagStartIndex;
        }

        public int getEndTagEndIndex() {
            return endTagEndIndex;
        }

        public void setEndTagEndIndex(int endTagEndIndex) {
            this.endTagEndIndex = endTagEndIndex;
        }

        public boolean isAutoClosed() {
            return autoClosed;
        }

        public void setAutoClosed(boolean autoClosed) {
            this.autoClosed = autoClosed;
        }

        public String getTagName() {
            return tagName;
        }

        public void setTagName(String tagName) {
            this.tagName = tagName;
        }

        public String getInnerContent() {
            return innerContent;
        }

        public void setInnerContent(String innerContent) {
            this.innerContent = innerContent;
        }

        /**
         * Exclusive end of the whole element. Example: a self-closed <b/> starting at 10 has its
         * '>' at 13, so this returns 14.
         */
        public int getTagEndIndex() {
            if (isAutoClosed()) return getStartTagEndIndex() + 1;
            return getEndTagEndIndex() + 1;
        }
    }

    /**
     * Returns the elements in content that match one selector level, with every index shifted by
     * parentOffset so it points into the full file text.
     */
    private List<FoundTag> findTagsInsideContent(String content, int parentOffset, SelectorLevel selectorLevel) {

        List<FoundTag> foundTags = new ArrayList<>();

        //looking for the first or the last top level tag of the content
        if (selectorLevel.isFirst() || selectorLevel.isLast()) {

            FoundTag foundTag = null;

            int currentIndex = 0;

            // For ::first the loop body runs once and keeps the first tag. For ::last it walks
            // from sibling to sibling, overwriting foundTag, so the last complete tag wins.
            // Selector attributes are not checked on these levels.
            do {
                int startTagStartIndex = content.indexOf("<", currentIndex);
                if (startTagStartIndex == -1) break;

                int startTagEndIndex = content.indexOf(">", startTagStartIndex + 1);
                if (startTagEndIndex == -1) break;

                // Set before the self-closed continue, so the scan moves past that tag either way.
                currentIndex = startTagEndIndex + 1;

                String startTag = parseTagName(content.substring(startTagStartIndex + 1, startTagEndIndex));

                boolean autoClosed = (content.charAt(startTagEndIndex - 1) == '/');

                if (autoClosed) {
                    foundTag = new FoundTag(parentOffset + startTagStartIndex,
                            parentOffset + startTagEndIndex,
                            -1, -1, autoClosed, startTag, null);
                    continue;
                }

                // Jumping past the matching closing tag skips nested elements, so only the
                // top-level tags of content are visited. An unmatched tag ends the scan and keeps
                // the earlier candidate.
                int endTagStartIndex = findEndTagStartIndex(startTag, content, currentIndex);
                if (endTagStartIndex == -1) break;

                String endTagWrapped = "</" + startTag + ">";
                // Points at the closing '>'; for example, </p> starting at 20 ends at 23.
                int endTagEndIndex = endTagStartIndex + endTagWrapped.length() - 1;
                currentIndex = endTagEndIndex + 1;

                foundTag = new FoundTag(parentOffset + startTagStartIndex,
                        parentOffset + startTagEndIndex,
                        parentOffset + endTagStartIndex,
                        parentOffset + endTagEndIndex,
                        autoClosed, startTag, content.substring(startTagEndIndex + 1, endTagStartIndex));

            } while (!selectorLevel.isFirst());

            if (foundTag != null) foundTags.add(foundTag);

        } else {

            //looking for all tags matching the name and attributes
            int currentIndex = 0;
            String startTagWrapped = "<" + selectorLevel.getTagName();

            while (true) {
                int startTagStartIndex = content.indexOf(startTagWrapped, currentIndex);
                if (startTagStartIndex == -1) break;

                int nameEndIndex = startTagStartIndex + startTagWrapped.length();
                if (nameEndIndex < content.length()) {
                    char nextChar = content.charAt(nameEndIndex);
                    // Any other following character means a longer name, such as <divider when
                    // looking for div, so the search resumes after the name.
                    if (!Character.isWhitespace(nextChar) && nextChar != '>' && nextChar != '/') {
                        currentIndex = nameEndIndex;
                        continue;
                    }
                }

                int startTagEndIndex = content.indexOf(">", startTagStartIndex + startTagWrapped.length());
                if (startTagEndIndex == -1) break;

                currentIndex = startTagEndIndex + 1;

                String tagAttributesString = content.substring(startTagStartIndex + startTagWrapped.length(), startTagEndIndex);

                Map<String, String> tagAttributes = parseTagAttributes(tagAttributesString);

                //if all selector attribute and value pair are present then get tag info
                boolean compareFlag = compareTagAttributesWithSelector(tagAttributes, selectorLevel);

                // A tag that does not match resumes the scan right after its '>', so matching tags
                // nested inside it are still found.
                if (!compareFlag) continue;

                boolean autoClosed = (content.charAt(startTagEndIndex - 1) == '/');

                if (autoClosed) {
                    foundTags.add(new FoundTag(parentOffset + startTagStartIndex,
                            parentOffset + startTagEndIndex,
                            -1, -1, autoClosed,
                            selectorLevel.getTagName(), null));
                    continue;
                }

                int endTagStartIndex = findEndTagStartIndex(selectorLevel.getTagName(), content, currentIndex);
                // A start tag with no matching closing tag is dropped, and scanning resumes after
                // its '>'.
                if (endTagStartIndex == -1) continue;

                String endTagWrapped = "</" + selectorLevel.getTagName() + ">";
                int endTagEndIndex = endTagStartIndex + endTagWrapped.length() - 1;

                // Resuming after the closing tag means same-name tags nested in a match are not
                // reported on their own, which keeps the list free of overlaps.
                currentIndex = endTagEndIndex + 1;

                foundTags.add(new FoundTag(parentOffset + startTagStartIndex,
                        parentOffset + startTagEndIndex,
                        parentOffset + endTagStartIndex,
                        parentOffset + endTagEndIndex,
                        autoClosed, selectorLevel.getTagName(),
                        content.substring(startTagEndIndex + 1, endTagStartIndex)));
            }
        }

        return foundTags;
    }


}
