/*
 * Registers a diagnostic operation, keyed FLUSH_CACHES and exported as a NoisyNeighbourOperation
 * service, that logs how many managed caches exist and how many are flushable, then asks the cache
 * manager to flush its caches; the description comes from the i18n resolver under a fixed prefix
 * plus the key.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.caching;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.ManagedCache;
import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Flush all flushable caches
 */
@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class FlushCachesOperation implements NoisyNeighbourOperation {
    private static final Logger logger = LoggerFactory.getLogger(FlushCachesOperation.class);
    private final I18nResolver i18nResolver;
    private final CacheManager cacheManager;

    private static final String KEY = "FLUSH_CACHES";

    @Autowired
    public FlushCachesOperation(@ComponentImport final I18nResolver i18nResolver,
                                @ComponentImport final CacheManager cacheManager) {
        this.i18nResolver = i18nResolver;
        this.cacheManager = cacheManager;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getLocalizedDescription() {
        // The message key is the prefix plus getKey(), giving
        // "noisyneighbour.operation.description.FLUSH_CACHES".
        return i18nResolver.getText("noisyneighbour.operation.description." + getKey());
    }

    @Override
    public void execute() throws Exception {
        // getManagedCaches() is walked twice, once for the total and once filtered by isFlushable;
        // Java evaluates both arguments even when debug logging is off.
        logger.debug("Begin flushing caches: Number of caches: {}, Number of flushable caches {}",
                cacheManager.getManagedCaches().size(),
                cacheManager.getManagedCaches().stream().filter(ManagedCache::isFlushable).count()
        );
        // The counts above are only logged; flushCaches is one call on the manager and does not
        // use them to pick caches.
        cacheManager.flushCaches();
    }
}
