/*
 * Operation RESET_CACHE_REFERENCE obtains a cached reference named "CacheA", whose supplier yields
 * the constant "CacheA Value", and resets it so any held value is dropped. Settings come from an
 * empty CacheSettingsBuilder, so no explicit options are set. execute never calls get() on the
 * reference, so this code itself never asks for the supplied value. The description is resolved
 * through i18n from the key.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.caching;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.CachedReference;
import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reset contents of a cached reference
 */
@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class ResetCacheReferenceOperation implements NoisyNeighbourOperation {
    private static final String KEY = "RESET_CACHE_REFERENCE";
    private static final Logger logger = LoggerFactory.getLogger(ResetCacheReferenceOperation.class);
    private final I18nResolver i18nResolver;
    private final CacheManager cacheManager;

    @Autowired
    public ResetCacheReferenceOperation(@ComponentImport final I18nResolver i18nResolver,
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

        logger.debug("Creating CacheReference: Cache A");
        // "CacheA" differs in case from "cacheA" in ResetCacheOperation, so the two operations
        // name different entries; the supplier lambda is only what would fill the reference when
        // it is read.
        CachedReference<String> cacheA = cacheManager.getCachedReference(
                "CacheA", () -> "CacheA Value", new CacheSettingsBuilder().build());

        logger.debug("Resetting CacheReference: Cache A");
        // Discards whatever value the reference holds; a later read would go back to the supplier.
        cacheA.reset();
    }
}
