/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.plugin;

public interface PluginController {
    void disablePlugin(String pluginKey);

    void enablePlugins(String... pluginKeys);
}
