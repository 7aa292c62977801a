package org.mule.runtime.api.store;

import java.util.Optional;

/** Stand-in for the host's object store settings. */
public class ObjectStoreSettings {

  private boolean persistent = true;
  private Integer maxEntries;
  private Long entryTtl;
  private long expirationInterval = 60000L;

  public static Builder builder() {
    return new Builder();
  }

  public boolean isPersistent() {
    return persistent;
  }

  public Optional<Integer> getMaxEntries() {
    return Optional.ofNullable(maxEntries);
  }

  public Optional<Long> getEntryTTL() {
    return Optional.ofNullable(entryTtl);
  }

  public long getExpirationInterval() {
    return expirationInterval;
  }

  /** Builds {@link ObjectStoreSettings}. */
  public static class Builder {

    private final ObjectStoreSettings settings = new ObjectStoreSettings();

    public Builder persistent(boolean persistent) {
      settings.persistent = persistent;
      return this;
    }

    public Builder maxEntries(Integer maxEntries) {
      settings.maxEntries = maxEntries;
      return this;
    }

    public Builder entryTtl(Long entryTtl) {
      settings.entryTtl = entryTtl;
      return this;
    }

    public Builder expirationInterval(Long expirationInterval) {
      settings.expirationInterval = expirationInterval;
      return this;
    }

    public ObjectStoreSettings build() {
      return settings;
    }
  }
}
