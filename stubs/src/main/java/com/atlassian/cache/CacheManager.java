/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.cache;

import java.util.Collection;
import java.util.function.Supplier;

public interface CacheManager {
    <K, V> Cache<K, V> getCache(String name);

    <V> CachedReference<V> getCachedReference(String name, Supplier<V> supplier, CacheSettings settings);

    Collection<ManagedCache> getManagedCaches();

    void flushCaches();
}
