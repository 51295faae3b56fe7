/*
 * Asks the web interface manager for the displayable web items in one named section, using an
 * empty context map. Working out which items are displayable evaluates the conditions of the items
 * in that section. The returned list is discarded.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.http;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class SlowWebFragmentConditionOperation implements NoisyNeighbourOperation {
    private static final Logger logger = LoggerFactory.getLogger(SlowWebFragmentConditionOperation.class);
    /**
     * Returned by getKey and repeated as a literal inside the i18n key.
     */
    private static final String KEY = "WEB_FRAGMENT_CONDITION";

    private final I18nResolver i18nResolver;
    private final DynamicWebInterfaceManager webInterfaceManager;

    public SlowWebFragmentConditionOperation(@ComponentImport final I18nResolver i18nResolver,
                                             @ComponentImport final DynamicWebInterfaceManager webInterfaceManager) {
        this.i18nResolver = i18nResolver;
        this.webInterfaceManager = webInterfaceManager;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description.WEB_FRAGMENT_CONDITION");
    }

    @Override
    public void execute() {
        // The empty context means conditions see no request-specific values. If no items exist in
        // this section, the call does little work.
        webInterfaceManager.getDisplayableWebItems("slow.section", Collections.emptyMap());
    }
}
