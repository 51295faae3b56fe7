/*
 * Sends one request of each of the four HTTP methods GET, POST, PUT and DELETE to a single REST
 * path on the application's own absolute base URL. The requests run one after another on the
 * calling thread. A failed request is logged and does not stop the rest. The operation is exported
 * as a NoisyNeighbourOperation service with a fixed key and a localized description.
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

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class ProfileRestRequestOperation implements NoisyNeighbourOperation {
    private static final Logger logger = LoggerFactory.getLogger(ProfileRestRequestOperation.class);
    private static final String KEY = "SEND_REST_REQUESTS";
    /**
     * Appended to the absolute base URL, so the requests go back to this same application
     * instance.
     */
    private static final String ENDPOINT = "/rest/noisyneighbour/1.0/rest-endpoints";

    private final MarshallingRequestFactory<?> requestFactory;
    private final I18nResolver i18nResolver;
    private final ApplicationProperties applicationProperties;

    public ProfileRestRequestOperation(@ComponentImport final MarshallingRequestFactory<?> requestFactory,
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
        return i18nResolver.getText("noisyneighbour.operation.description.SEND_REST_REQUESTS");
    }

    @Override
    public void execute() {
        // Built once per execute, so a change to the base URL is picked up on the next run.
        String url = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + ENDPOINT;
        // Arrays.asList keeps this order, so requests always go out as GET, POST, PUT, DELETE.
        List<Request.MethodType> methodTypes = Arrays.asList(Request.MethodType.GET, Request.MethodType.POST,
                Request.MethodType.PUT, Request.MethodType.DELETE);
        methodTypes.forEach(methodType -> {
            try {
                // The token header is set so the state-changing methods are not refused by the
                // token check, which would otherwise make POST, PUT and DELETE fail before
                // reaching the endpoint. No Authorization header is sent, so the request runs
                // unauthenticated.
                requestFactory.createRequest(methodType, url).setHeader("X-Atlassian-Token", "no-check").execute();
            } catch (ResponseException e) {
                logger.error("HTTP request failed for " + methodType, e);
            }
        });
    }
}
