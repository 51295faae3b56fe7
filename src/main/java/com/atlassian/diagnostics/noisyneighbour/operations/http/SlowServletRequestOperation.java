/*
 * Sends one authenticated GET to a servlet path on the application's own base URL and waits for
 * the response. Both timeouts are ten minutes, so the calling thread stays blocked as long as the
 * servlet takes, up to that limit. The operation is exported as a NoisyNeighbourOperation service
 * with a fixed key and a localized description.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.http;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.MarshallingRequestFactory;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class SlowServletRequestOperation implements NoisyNeighbourOperation {
    private static final Logger logger = LoggerFactory.getLogger(SlowServletRequestOperation.class);
    private static final String KEY = "SLOW_SERVLET_REQUEST";
    /**
     * Servlet path rather than REST path; it is joined to the absolute base URL in execute.
     */
    private static final String ENDPOINT = "/plugins/servlet/noisyneighbour/slow";

    private final MarshallingRequestFactory<?> requestFactory;
    private final I18nResolver i18nResolver;
    private final ApplicationProperties applicationProperties;

    public SlowServletRequestOperation(@ComponentImport final MarshallingRequestFactory<?> requestFactory,
                                       @ComponentImport final I18nResolver i18nResolver,
                                       @ComponentImport final ApplicationProperties applicationProperties) {
        this.requestFactory = requestFactory;
        this.i18nResolver = i18nResolver;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description.SLOW_SERVLET_REQUEST");
    }

    @Override
    public void execute() throws ResponseException {
        String url = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + ENDPOINT;
        // Basic credentials come from Base64-encoding a fixed string. 600000 ms gives ten minutes
        // for connecting and ten minutes between reads.
        requestFactory.createRequest(Request.MethodType.GET, url)
                .setHeader("Authorization", "Basic " + new String(Base64.getEncoder().encode("admin:admin".getBytes())))
                .setSoTimeout(600000)
                .setConnectionTimeout(600000)
                .execute();
    }
}
