/*
 * Operation RESET_CACHE obtains the cache named "cacheA" from the cache manager and removes all of
 * its entries on each run; the name is fixed, so every run clears the same cache, and the
 * description is resolved through i18n from the key.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.caching;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Remove all entries from a test cache
 */
@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class ResetCacheOperation implements NoisyNeighbourOperation {
    private static final String KEY = "RESET_CACHE";
    private static final Logger logger = LoggerFactory.getLogger(ResetCacheOperation.class);
    private final I18nResolver i18nResolver;
    private final CacheManager cacheManager;

    public ResetCacheOperation(@ComponentImport final I18nResolver i18nResolver,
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
        return i18nResolver.getText("noisyneighbour.operation.description." + getKey());
    }

    @Override
    public void execute() throws Exception {
        logger.debug("Creating cache: cacheA");
        // getCache is called on every run rather than the cache being kept in a field, so each
        // execute looks it up by name again; the log line calls this creation.
        Cache<Object, Object> cacheA =  cacheManager.getCache("cacheA");
        logger.debug("Removing all from cacheA");
        // Empties the whole cache; on a cache that already holds nothing this leaves it unchanged.
        cacheA.removeAll();
    }
}
