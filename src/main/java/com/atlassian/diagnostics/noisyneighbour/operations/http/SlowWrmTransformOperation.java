/*
 * Fetches two static files of one web resource over HTTP from the application's own absolute
 * resource URLs. Each fetch runs on a background task, so execute returns at once. URLs are built
 * with a fixed static prefix and query hash. Outside dev mode each request turns on caching and
 * sends an If-Modified-Since header, so the cached and conditional path is used. Response code and
 * elapsed time go to the debug log; I/O failures go to the error log.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.http;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.diagnostics.noisyneighbour.util.NoisyNeighbourConstants;
import com.atlassian.plugin.internal.util.PluginUtils;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceUrlProvider;

import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class SlowWrmTransformOperation implements NoisyNeighbourOperation {
    private static final Logger logger = LoggerFactory.getLogger(SlowWrmTransformOperation.class);
    private static final String KEY = "WRM_TRANSFORM";
    /**
     * Module key joined to the plugin key to form the web resource key for both files.
     */
    private static final String SLOW_WEB_RESOURCES_KEY = "slow-web-resources";

    private final I18nResolver i18nResolver;
    private final WebResourceUrlProvider webResourceUrlProvider;

    public SlowWrmTransformOperation(@ComponentImport final I18nResolver i18nResolver,
                                     @ComponentImport final WebResourceUrlProvider webResourceUrlProvider) {
        this.i18nResolver = i18nResolver;
        this.webResourceUrlProvider = webResourceUrlProvider;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description.WRM_TRANSFORM");
    }

    @Override
    public void execute() {
        // Both fetches are started without waiting, so they may overlap each other and still be
        // running after execute returns.
        asyncGetWebResource("dummy.logo", SLOW_WEB_RESOURCES_KEY);
        asyncGetWebResource("dummy.xml", SLOW_WEB_RESOURCES_KEY);
    }

    private void asyncGetWebResource(String fileName, String webResourceKey) {
        // runAsync without an executor uses the common fork-join pool. The future is not kept, so
        // callers cannot wait on it. Only IOException is caught and logged inside the task.
        CompletableFuture.runAsync(() -> {
            String resourceUrl = constructCacheableResourceUrl(fileName, webResourceKey);

            try {
                // The timer starts before the connection opens, so timeTaken covers connecting as
                // well as reading the status.
                long start = System.currentTimeMillis();
                // UriBuilder parses the full string, including the query, before it becomes a URL.
                // The cast assumes the URL is http or https.
                HttpURLConnection con = (HttpURLConnection) UriBuilder.fromUri(resourceUrl).build().toURL().openConnection();

                // In dev mode the request goes out without these settings.
                if (!PluginUtils.isAtlassianDevMode()){
                    con.setUseCaches(true);
                    con.setIfModifiedSince(9999);
                }

                // getResponseCode sends the request and waits for the status line. A 304 or an
                // error status is returned here as a number, not thrown.
                int statusCode = con.getResponseCode();
                long timeTaken = System.currentTimeMillis() - start;
                con.disconnect();

                logger.debug("GET {} completed. Response code:{}. Time taken: {} millis", fileName, statusCode, timeTaken);

            } catch (IOException e) {
                logger.error("Could not get resource:" + fileName, e);
            }
        });
    }

    /**
     * Joins three parts: the static prefix built from the fixed hash and counter arguments, the
     * resource URL for pluginKey:webResourceKey and the file, and a fixed _statichash query
     * parameter.
     */
    private String constructCacheableResourceUrl(String fileName, String webResourceKey) {
        return webResourceUrlProvider.getStaticResourcePrefix("contributed8hash", "23232", UrlMode.ABSOLUTE) +
                webResourceUrlProvider.getResourceUrl(NoisyNeighbourConstants.getPluginKey() + ":" + webResourceKey, fileName) +
                "?_statichash=somehash";
    }
}
