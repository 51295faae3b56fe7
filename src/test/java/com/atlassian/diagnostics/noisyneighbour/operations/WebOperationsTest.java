/*
 * Runs web-layer operations on the shared host and checks their timing and what they leave behind.
 * The checks cover web items hidden by a slow condition, conditional web resources that write no
 * tags, resources served through slow transformers, and requests held until stopped.
 */
package com.atlassian.diagnostics.noisyneighbour.operations;

import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import host.HostWebInterfaceManager;
import host.HostWebResources;

import java.io.StringWriter;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static com.atlassian.diagnostics.noisyneighbour.RunningHost.ADMIN;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.admin;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.await;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.host;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.millisToRun;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.request;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.send;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.service;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.start;
import static com.atlassian.diagnostics.noisyneighbour.RunningHost.stop;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebOperationsTest {
    /**
     * The web resource module keys below are this key, a colon and the module name.
     */
    private static final String PLUGIN_KEY = "com.atlassian.diagnostics.noisy-neighbour-plugin";

    @Test
    void sendRestRequestsReachesEachEndpoint() {
        // GET, POST, PUT and DELETE sleep 100, 200, 300 and 400 ms; a refused request answers at once.
        assertTrue(millisToRun("SEND_REST_REQUESTS") >= 1000);
    }

    @ParameterizedTest
    @ValueSource(strings = {"SLOW_REST_REQUEST", "SLOW_SERVLET_REQUEST"})
    void slowRequestIsHeldUntilStopped(final String operationKey) throws Exception {
        start(operationKey);
        // Two seconds show that the request is held rather than answered.
        Thread.sleep(2000);
        assertEquals("[\"" + operationKey + "\"]", admin("GET", ADMIN + "/running", null).body());
        stop(operationKey);
        // Stopping cancels the execution, which counts as ended at once, so the list is already
        // empty on the next call.
        assertEquals("[]", admin("GET", ADMIN + "/running", null).body());
    }

    @Test
    void webFragmentConditionIsEvaluatedAndHidesTheItem() {
        assertTrue(millisToRun("WEB_FRAGMENT_CONDITION") >= 950);
        // No displayable item is left in the section, so the evaluated condition hides it.
        assertEquals(0, service(HostWebInterfaceManager.class).getDisplayableWebItems("slow.section", Map.of()).size());
    }

    @Test
    void wrmConditionEvaluatesBothConditionsAndWritesNoTag() {
        // Both slow conditions are evaluated one after the other, which takes at least 800 + 950 =
        // 1750 ms.
        assertTrue(millisToRun("WRM_CONDITION") >= 800 + 950);

        final WebResourceAssembler assembler = service(HostWebResources.class).assembler();
        assembler.resources().requireWebResource(PLUGIN_KEY + ":slow-web-condition");
        assembler.resources().requireWebResource(PLUGIN_KEY + ":slow-legacy-web-condition");
        final StringWriter tags = new StringWriter();
        assembler.assembled().drainIncludedResources().writeHtmlTags(tags, UrlMode.AUTO);
        // An empty string means neither resource passed its condition, so no tag was written.
        assertEquals("", tags.toString());
    }

    @Test
    void wrmTransformServesTheFilesThroughTheirTransformers() {
        millisToRun("WRM_TRANSFORM");

        final HostWebResources webResources = service(HostWebResources.class);
        // The prefix is built from fixed hash arguments; with the module key and file name it
        // gives a URL the host serves.
        final String prefix = webResources.getStaticResourcePrefix("contributed8hash", "23232", UrlMode.AUTO);
        final String logo = prefix + webResources.getResourceUrl(PLUGIN_KEY + ":slow-web-resources", "dummy.logo");
        final HttpResponse<String> response = send(request("GET", logo + "?_statichash=somehash", null, false));
        assertEquals(200, response.statusCode());
        // The body starts with the transformer's output naming the transformer class, so the file
        // went through that transformer.
        assertTrue(response.body().startsWith("url-reading-web-resource-transformer - Transformed content using:"
                + "com.atlassian.diagnostics.noisyneighbour.web.transformers.SlowUrlReadingWebTransformer"));
        final String xml = prefix + webResources.getResourceUrl(PLUGIN_KEY + ":slow-web-resources", "dummy.xml");
        assertTrue(send(request("GET", xml, null, false)).body().contains("VerySlowUrlReadingTransformer"));
        // A file that the module does not have answers 404.
        assertEquals(404, send(request("GET", prefix + "/download/resources/" + PLUGIN_KEY + ":slow-web-resources/none.js",
                null, false)).statusCode());
    }

    @Test
    void soyTemplateRendererRendersTheRootTemplate() {
        // Passes when the operation answers 200, which millisToRun asserts.
        millisToRun("SOY_TEMPLATE_RENDERER");
    }
}
