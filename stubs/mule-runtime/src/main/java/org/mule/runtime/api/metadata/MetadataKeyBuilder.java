package org.mule.runtime.api.metadata;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/** Stand-in: builds a {@link MetadataKey}. */
public final class MetadataKeyBuilder {

  private final String id;
  private String displayName;
  private String partName;
  private final Set<MetadataKeyBuilder> children = new LinkedHashSet<>();

  private MetadataKeyBuilder(String id) {
    this.id = id;
    this.displayName = id;
  }

  public static MetadataKeyBuilder newKey(String id) {
    return new MetadataKeyBuilder(id);
  }

  public MetadataKeyBuilder withDisplayName(String displayName) {
    this.displayName = displayName;
    return this;
  }

  public MetadataKeyBuilder withPartName(String partName) {
    this.partName = partName;
    return this;
  }

  public MetadataKeyBuilder withChild(MetadataKeyBuilder child) {
    children.add(child);
    return this;
  }

  public MetadataKeyBuilder withChild(MetadataKey child) {
    MetadataKeyBuilder builder = newKey(child.getId()).withDisplayName(child.getDisplayName());
    child.getPartName().ifPresent(builder::withPartName);
    child.getChilds().forEach(builder::withChild);
    children.add(builder);
    return this;
  }

  public MetadataKey build() {
    Set<MetadataKey> built = new LinkedHashSet<>();
    children.forEach(c -> built.add(c.build()));
    return new Key(id, displayName, partName, built);
  }

  private record Key(String id, String displayName, String partName, Set<MetadataKey> childs) implements MetadataKey {

    public String getId() {
      return id;
    }

    public String getDisplayName() {
      return displayName;
    }

    public Set<MetadataKey> getChilds() {
      return childs;
    }

    public Optional<String> getPartName() {
      return Optional.ofNullable(partName);
    }
  }
}
