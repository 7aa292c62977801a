/*
 * Applies path-addressed edits to one YAML file's bytes and returns the re-serialised bytes, or
 * null when there is nothing to write. makeForFile decodes the content into a YamlDoc, which
 * parses it with SnakeYAML into nested maps and lists. It then applies the inherited update,
 * insert and upsert lists and finally the removal list, all against that one tree. Each dotted
 * path string becomes a YamlPath of YamlPathParts. YamlDoc.find walks the tree along those parts
 * and returns the container, key and value it reached as a YamlNode, and the edit methods use that
 * to change the container in place.
 */
package com.valrino.software.qflex.mule.analytics.injection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlInjector extends KeyValueInjector {

    public YamlInjector(Map<String, Object> parameters) {
        this.parameters = parameters;
        getProperties();
    }

    /**
     * Returns null for null or zero-length content without parsing it. Otherwise each edit list
     * that is not null runs in turn on one shared YamlDoc, so later edits see earlier ones: an
     * insert to a key that an update just added returns false, because find now succeeds.
     */
    @Override
    protected byte[] makeForFile(byte[] content, FileMetadata fileMetadata) throws Exception {

        // Return, if file is empty
        if (content == null || content.length == 0) {
            return null;
        }

        // Set once any edit with a usable path is attempted, whatever the edit method returns, so
        // a run whose paths all miss still re-dumps the document.
        boolean fileChanged = false;

        // Decoding here and encoding at the dump both use UTF-8.
        YamlDoc yamlDoc = new YamlDoc(new String(content, StandardCharsets.UTF_8));

        // Update
        if (updates != null) {
            for (Map<String, Object> change : updates) {
                String path = (String) change.get("path");
                Object value = change.get("value");
                // A change whose path is null or empty is skipped and does not mark the file
                // changed; a null value is not filtered and is set as given.
                if (path != null && !path.isEmpty()) {
                    yamlDoc.update(new YamlPath(path), value);
                    fileChanged = true;
                }
            }
        }

        // Insert
        if (inserts != null) {
            for (Map<String, Object> change : inserts) {
                String path = (String) change.get("path");
                Object value = change.get("value");
                if (path != null && !path.isEmpty()) {
                    yamlDoc.insert(new YamlPath(path), value);
                    fileChanged = true;
                }
            }
        }

        // Upsert
        if (upserts != null) {
            for (Map<String, Object> change : upserts) {
                String path = (String) change.get("path");
                Object value = change.get("value");
                if (path != null && !path.isEmpty()) {
                    yamlDoc.upsert(new YamlPath(path), value);
                    fileChanged = true;
                }
            }
        }

        // Remove
        if (removals != null) {
            for (String removalPath : removals) {
                YamlPath yamlPath = new YamlPath(removalPath);
                yamlDoc.remove(yamlPath);
                fileChanged = true;
            }
        }

        if (fileChanged) {
            return yamlDoc.dump().getBytes(StandardCharsets.UTF_8);
        }

        return null;
    }

    /**
     * Splits on dots, one part per segment, and takes a trailing [n] as that part's index while
     * keeping the whole segment as its key: "a.b[2].c" gives ("a", none), ("b[2]", 2), ("c",
     * none).
     */
    class YamlPath {

        private List<YamlPathPart> parts;

        public YamlPath(String path) {
            if (path == null || path.isEmpty()) {
                return;
            }
            parts = new ArrayList<>();
            String[] splits = path.split("\\.");
            for (String split : splits) {
                Integer index = null;
                int start = split.lastIndexOf("[");
                int end = split.lastIndexOf("]");
                if (start >= 0 && end >= 0 && start < end) {
                    // lastIndexOf makes only the last bracket pair count, so "x[1][3]" has index
                    // 3; non-integer text between the brackets makes Integer.valueOf throw
                    // NumberFormatException out of the constructor.
                    index = Integer.valueOf(split.substring(start + 1, end));
                }
                parts.add(new YamlPathPart(split, index));
            }
        }

        public List<YamlPathPart> getParts() {
            return parts;
        }

        public void setParts(List<YamlPathPart> parts) {
            this.parts = parts;
        }
    }

    class YamlPathPart {
        private String key;
        private Integer index;

        public YamlPathPart(String key) {
            this.key = key;
        }

        public YamlPathPart(String key, Integer index) {
            this.key = key;
            this.index = index;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Integer getIndex() {
            return index;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }
    }

    /**
     * Result of find: parent is the Map or List holding the reached value, or null for a path with
     * no parts; for a list parent, key is the segment text and the index must be read from the
     * path.
     */
    class YamlNode {

        private Object parent;
        private String key;
        private Object value;

        public YamlNode(Object parent, String key, Object value) {
            this.parent = parent;
            this.key = key;
            this.value = value;
        }

        public Object getParent() {
            return parent;
        }

        public void setParent(Object parent) {
            this.parent = parent;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    class YamlDoc {

        Yaml yamlTool;
        Object doc;

        public YamlDoc(String content) {
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setDefaultScalarStyle(DumperOptions.ScalarStyle.DOUBLE_QUOTED);
            options.setPrettyFlow(true);
            options.setProcessComments(true);
            options.setIndent(2);
            // SafeConstructor limits loading to standard YAML types, so doc holds only maps, lists
            // and scalars, which the instanceof checks below expect.
            yamlTool = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
            doc = yamlTool.load(content);
        }

        public Object get() {
            return doc;
        }

        /**
         * On a map a part looks up its key; on a list it ignores the key and uses its index, so
         * with {items: [x, y]} the path "items.n[1]" reaches y. It returns null on a list part
         * without an index or past the end, or on a scalar or null before the parts run out; a
         * missing last map key still gives a node with a null value.
         */
        public YamlNode find(YamlPath yamlPath) {
            Object parent = null;
            String key = null;
            Object node = doc;
            for (YamlPathPart pathPart : yamlPath.getParts()) {
                if (node instanceof List) {
                    if (pathPart.getIndex() == null) {
                        return null;
                    }
                    List<Object> list = (List<Object>) node;
                    if (list.size() < pathPart.getIndex() + 1) {
                        return null;
                    }
                    parent = node;
                    key = pathPart.getKey();
                    node = list.get(pathPart.getIndex());
                }
                else if (node instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) node;
                    parent = node;
                    key = pathPart.getKey();
                    node = map.get(pathPart.getKey());
                }
                else {
                    return null;
                }
            }
            return new YamlNode(parent, key, node);
        }

        public boolean update(YamlPath yamlPath, Object value) {
            YamlNode node = find(yamlPath);
            if (node == null) {
                return false;
            }
            // These two guards trip only for a path with no parts, where find returns the root
            // with no parent or key.
            if (node.getParent() == null && node.getValue() == null) {
                return false;
            }
            if (node.getKey() == null) {
                return false;
            }
            // A list parent has the indexed element replaced. A map parent has the key set,
            // which also creates a last key that was missing.
            if (node.getParent() instanceof List) {
                List<Object> list = (List<Object>) node.getParent();
                list.set(yamlPath.getParts().get(yamlPath.getParts().size() - 1).getIndex(), value);
            }
            else if (node.getParent() instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) node.getParent();
                map.put(node.getKey(), value);
            }
            return true;
        }

        /**
         * Only for paths find cannot reach, and it creates missing levels as maps. With doc {a:
         * {}}, "a.b.c" fails in find at the null under b, so insert descends into a, adds b as a
         * new map and puts c in it, giving {a: {b: {c: value}}}.
         */
        public boolean insert(YamlPath yamlPath, Object value) {
            YamlNode node = find(yamlPath);
            if (node != null) {
                return false;
            }
            Object parent = null;
            if (yamlPath.getParts().size() == 1) {
                parent = doc;
            }
            else {
                parent = doc;
                boolean createKeys = false;
                if (!(parent instanceof Map)) {
                    return false;
                }
                for (int i = 0; i < yamlPath.getParts().size() - 1; i++) {
                    YamlPathPart pathPart = yamlPath.getParts().get(i);
                    // Once a level has been created, createKeys stays true so every later level is
                    // a fresh map; an existing key holding null counts as missing and gets a new
                    // map.
                    if (createKeys || (parent instanceof Map && ((Map) parent).get(pathPart.getKey()) == null)) {
                        if (!(parent instanceof Map)) {
                            return false;
                        }
                        Map<String, Object> node2 = new HashMap<>();
                        ((Map) parent).put(pathPart.getKey(), node2);
                        parent = node2;
                        createKeys = true;
                    }
                    else {
                        if (parent instanceof List) {
                            if (pathPart.getIndex() == null) {
                                return false;
                            }
                            List<Object> list = (List<Object>) parent;
                            if (list.size() < pathPart.getIndex() + 1) {
                                return false;
                            }
                            parent = list.get(pathPart.getIndex());
                        }
                        else if (parent instanceof Map) {
                            Map<String, Object> map = (Map<String, Object>) parent;
                            parent = map.get(pathPart.getKey());
                        }
                        else {
                            return false;
                        }
                    }
                }
            }
            YamlPathPart lastPathPart = yamlPath.getParts().get(yamlPath.getParts().size() - 1);
            // A last part with an index, or a last level that is not a map, returns false, though
            // maps created on the way stay in the tree.
            if (parent instanceof Map && lastPathPart.index == null) {
                if (parent instanceof Map) {
                    ((Map) parent).put(lastPathPart.getKey(), value);
                }
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * Since find returns a node whenever the parent container exists, update handles existing
         * keys and new keys in existing maps; insert runs only when an intermediate level is
         * missing.
         */
        public boolean upsert(YamlPath yamlPath, Object value) {
            YamlNode node = find(yamlPath);
            if (node != null) {
                return update(yamlPath, value);
            }
            else {
                return insert(yamlPath, value);
            }
        }

        /**
         * Does nothing when the path does not resolve, when the reached value is null (a key
         * mapped to null stays), or for a path with no parts.
         */
        public void remove(YamlPath yamlPath) {
            YamlNode node = find(yamlPath);
            if (node == null) {
                return;
            }
            if (node.getParent() == null || node.getValue() == null) {
                return;
            }
            if (node.getKey() == null) {
                return;
            }
            if (node.getParent() instanceof List) {
                // The (int) cast below unboxes the index so List.remove(int) is chosen; passing
                // the Integer would select remove(Object) and delete by equality.
                List<Object> list = (List<Object>) node.getParent();
                // Removes the element at the indexed position.
                list.remove((int) yamlPath.getParts().get(yamlPath.getParts().size() - 1).getIndex());
            }
            else if (node.getParent() instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) node.getParent();
                map.remove(node.getKey());
            }
        }

        public String dump() {
            return yamlTool.dump(doc);
        }

        @Override
        public String toString() {
            return "" + doc;
        }
    }
}
