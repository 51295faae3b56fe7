/*
 * Makes the web resource manager resolve two web resources from this plugin as if rendering a
 * page. Resolving them evaluates the conditions attached to those resources. execute asks the page
 * builder for an assembler, requires both resources, and then drains and writes their tags. That
 * write is the step that forces resolution. The HTML produced is kept only in a local writer.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.http;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.diagnostics.noisyneighbour.util.NoisyNeighbourConstants;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class SlowWebConditionOperation implements NoisyNeighbourOperation {
    private static final Logger logger = LoggerFactory.getLogger(SlowWebConditionOperation.class);
    private static final String KEY = "WRM_CONDITION";

    private final I18nResolver i18nResolver;
    private final PageBuilderService pageBuilderService;

    public SlowWebConditionOperation(@ComponentImport final I18nResolver i18nResolver,
                                     @ComponentImport final PageBuilderService pageBuilderService) {
        this.i18nResolver = i18nResolver;
        this.pageBuilderService = pageBuilderService;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description.WRM_CONDITION");
    }

    @Override
    public void execute() {
        final StringWriter writer = new StringWriter();
        // The assembler comes from the page builder service, so the requirements are added to that
        // service's assembler and not to one built locally.
        final WebResourceAssembler assembler = pageBuilderService.assembler();
        // Resource keys take the form pluginKey:moduleKey, with the plugin key taken from
        // NoisyNeighbourConstants at run time.
        assembler.resources().requireWebResource(NoisyNeighbourConstants.getPluginKey() + ":slow-web-condition");
        assembler.resources().requireWebResource(NoisyNeighbourConstants.getPluginKey() + ":slow-legacy-web-condition");
        // Draining resolves everything required so far and removes it from the assembler, so a
        // second execute on the same assembler does not reuse these two resources. UrlMode.AUTO
        // lets the library choose relative or absolute URLs for the tags.
        assembler.assembled().drainIncludedResources().writeHtmlTags(writer, UrlMode.AUTO);
    }
}
