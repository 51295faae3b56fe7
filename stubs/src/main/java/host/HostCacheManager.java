/* Part of the host stand-in: named in-memory caches and cached references; all are flushable. */
package host;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CachedReference;
import com.atlassian.cache.ManagedCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Unlike atlassian-cache, this stub ignores the CacheSettings passed to getCachedReference:
 * nothing expires, no size limit applies, and every cache and reference reports itself flushable
 * even when the settings say otherwise.
 */
public class HostCacheManager implements CacheManager {
    private final Map<String, HostCache<?, ?>> caches = new ConcurrentHashMap<>();
    private final Map<String, HostCachedReference<?>> references = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> HostCache<K, V> getCache(final String name) {
        return (HostCache<K, V>) caches.computeIfAbsent(name, key -> new HostCache<>());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> HostCachedReference<V> getCachedReference(final String name, final Supplier<V> supplier,
                                                         final CacheSettings settings) {
        return (HostCachedReference<V>) references.computeIfAbsent(name, key -> new HostCachedReference<>(supplier));
    }

    @Override
    public Collection<ManagedCache> getManagedCaches() {
        final List<ManagedCache> managed = new ArrayList<>(caches.values());
        managed.addAll(references.values());
        return managed;
    }

    @Override
    public void flushCaches() {
        caches.values().stream().filter(ManagedCache::isFlushable).forEach(HostCache::removeAll);
        references.values().stream().filter(ManagedCache::isFlushable).forEach(HostCachedReference::reset);
    }

    public static final class HostCache<K, V> implements Cache<K, V>, ManagedCache {
        private final Map<K, V> entries = new ConcurrentHashMap<>();

        public void put(final K key, final V value) {
            entries.put(key, value);
        }

        public int size() {
            return entries.size();
        }

        @Override
        public void removeAll() {
            entries.clear();
        }

        @Override
        public boolean isFlushable() {
            return true;
        }
    }

    /** A value that its supplier computes on the first read after it was made or reset. */
    public static final class HostCachedReference<V> implements CachedReference<V>, ManagedCache {
        private final Supplier<V> supplier;
        private V value;
        private boolean present;

        HostCachedReference(final Supplier<V> supplier) {
            this.supplier = supplier;
        }

        public synchronized V get() {
            if (!present) {
                value = supplier.get();
                present = true;
            }
            return value;
        }

        @Override
        public synchronized void reset() {
            value = null;
            present = false;
        }

        @Override
        public boolean isFlushable() {
            return true;
        }
    }
}
