/*
 * Provides a diagnostic operation whose execute renders one Soy template through the platform's
 * Soy renderer, so each run makes a real render call. The key and the localized description follow
 * the same pattern as the other operations, with the description looked up under a message key
 * ending in KEY. Rendering uses this plugin's own resource module and an empty data map, and the
 * rendered output is not kept.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.webpanel;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.diagnostics.noisyneighbour.util.NoisyNeighbourConstants;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Simulates {@link com.atlassian.soy.renderer.SoyTemplateRenderer#render(String, String, java.util.Map)} timing event.
 */
@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class SoyTemplateRendererTimeEventOperation implements NoisyNeighbourOperation {
    private final static Logger logger = LoggerFactory.getLogger(SoyTemplateRendererTimeEventOperation.class);

    private static final String KEY = "SOY_TEMPLATE_RENDERER";
    private final I18nResolver i18nResolver;
    private final SoyTemplateRenderer soyTemplateRenderer;

    @Autowired
    public SoyTemplateRendererTimeEventOperation(
            @ComponentImport final I18nResolver i18nResolver,
            @ComponentImport final SoyTemplateRenderer soyTemplateRenderer
    ) {
        this.i18nResolver = i18nResolver;
        this.soyTemplateRenderer = soyTemplateRenderer;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description." + KEY);
    }

    @Override
    public void execute() {
        // The module key is the plugin key joined by a colon to the resource module name. The
        // empty map means the template gets no parameters, and whatever render returns is
        // discarded.
        soyTemplateRenderer.render(
                NoisyNeighbourConstants.getPluginKey() + ":noisy-neighbour-plugin-resources",
                "template.root",
                Collections.emptyMap());
    }
}
