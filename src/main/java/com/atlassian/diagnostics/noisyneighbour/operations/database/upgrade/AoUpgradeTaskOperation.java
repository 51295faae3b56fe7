/*
 * Registers a diagnostic operation that restarts one fixed plugin. execute disables and then
 * re-enables it through the plugin controller, and terminate disables it again. getKey and
 * getLocalizedDescription identify the operation to whatever collects the exported
 * NoisyNeighbourOperation services.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.upgrade;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class AoUpgradeTaskOperation implements NoisyNeighbourOperation {
    /**
     * Returned by getKey; the i18n key in getLocalizedDescription repeats this value as a literal,
     * so a rename must change both.
     */
    private static final String OPERATION_KEY = "ACTIVE_OBJECTS_UPGRADE_TASK";
    /**
     * Key of the plugin that execute cycles and terminate leaves disabled.
     */
    private static final String UPGRADE_PLUGIN_KEY = "com.atlassian.diagnostics.upgrade-task-plugin";

    private final PluginController pluginController;
    private final I18nResolver i18nResolver;

    @Autowired
    AoUpgradeTaskOperation(
                    @ComponentImport final PluginController pluginController,
                    @ComponentImport final I18nResolver i18nResolver) {
        this.pluginController = pluginController;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getKey() {
        return OPERATION_KEY;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description.ACTIVE_OBJECTS_UPGRADE_TASK");
    }

    @Override
    public void execute() throws Exception {
        // Disabling first makes each execute a full disable/enable cycle, so the plugin goes
        // through enabling again even if it was already enabled.
        pluginController.disablePlugin(UPGRADE_PLUGIN_KEY);
        // Any failure from the controller propagates, since execute declares Exception.
        pluginController.enablePlugins(UPGRADE_PLUGIN_KEY);
    }

    @Override
    public void terminate() {
        pluginController.disablePlugin(UPGRADE_PLUGIN_KEY);
    }
}
