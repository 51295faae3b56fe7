/*
 * Provides a diagnostic operation whose execute renders one template resource through the injected
 * template renderer and writes the output to a file. The key and the localized description come
 * from KEY, as in the other operations. The renderer and the resolver are injected once and reused
 * on every call.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.webpanel;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Simulates {@link TemplateRenderer#render(String, java.util.Map, java.io.Writer)} timing event.
 */
@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class TemplateRendererTimeEventOperation implements NoisyNeighbourOperation {
    private final static Logger logger = LoggerFactory.getLogger(TemplateRendererTimeEventOperation.class);

    private static final String KEY = "TEMPLATE_RENDERER";
    private final I18nResolver i18nResolver;
    private final TemplateRenderer templateRenderer;

    @Autowired
    public TemplateRendererTimeEventOperation(
            @ComponentImport final I18nResolver i18nResolver,
            @ComponentImport final TemplateRenderer templateRenderer
    ) {
        this.i18nResolver = i18nResolver;
        this.templateRenderer = templateRenderer;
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
    public void execute() throws IOException {
        // The path "template" is relative to the process working directory. FileWriter truncates
        // any existing file, so each run overwrites the previous output. The try-with-resources
        // block closes the writer even when render throws.
        try (FileWriter writer = new FileWriter("template")) {
            // The context is empty, so the template receives no variables; an IOException from
            // writing propagates out of execute.
            templateRenderer.render(
                    "templates/template-renderer-view.vm",
                    Collections.emptyMap(),
                    writer
            );
        }
    }
}
