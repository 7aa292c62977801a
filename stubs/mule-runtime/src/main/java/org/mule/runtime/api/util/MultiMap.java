package org.mule.runtime.api.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in for the host's multi-valued map: {@code put} adds a value, {@code get} gives the first. */
public class MultiMap<K, V> extends AbstractMap<K, V> implements Serializable {

  private static final long serialVersionUID = 1L;

  private final LinkedHashMap<K, List<V>> values = new LinkedHashMap<>();

  public MultiMap() {}

  /** An empty map (a new one each time, as the host's unmodifiable one is not needed here). */
  public static <K, V> MultiMap<K, V> emptyMultiMap() {
    return new MultiMap<>();
  }

  public MultiMap(Map<K, V> map) {
    map.forEach(this::put);
  }

  @Override
  public V put(K key, V value) {
    values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    return null;
  }

  @Override
  public V get(Object key) {
    List<V> list = values.get(key);
    return list == null || list.isEmpty() ? null : list.get(0);
  }

  public List<V> getAll(K key) {
    List<V> list = values.get(key);
    return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
  }

  @Override
  public V remove(Object key) {
    List<V> removed = values.remove(key);
    return removed == null || removed.isEmpty() ? null : removed.get(0);
  }

  @Override
  public boolean containsKey(Object key) {
    return values.containsKey(key);
  }

  @Override
  public void clear() {
    values.clear();
  }

  /** Every key and value pair, a key repeated for each of its values. */
  public List<Map.Entry<K, V>> entryList() {
    List<Map.Entry<K, V>> entries = new ArrayList<>();
    values.forEach((k, list) -> list.forEach(v -> entries.add(new SimpleImmutableEntry<>(k, v))));
    return entries;
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    Set<Map.Entry<K, V>> entries = new LinkedHashSet<>();
    values.forEach((k, list) -> {
      if (!list.isEmpty()) {
        entries.add(new SimpleImmutableEntry<>(k, list.get(0)));
      }
    });
    return entries;
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
