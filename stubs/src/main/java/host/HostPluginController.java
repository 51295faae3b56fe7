/* Part of the host stand-in: the enabled state of each plug-in key. */
package host;

import com.atlassian.plugin.PluginController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginController implements PluginController {
    private final Map<String, Boolean> enabled = new ConcurrentHashMap<>();

    public boolean isPluginEnabled(final String pluginKey) {
        // Unknown keys count as enabled; the host answers false for them.
        return enabled.getOrDefault(pluginKey, true);
    }

    @Override
    public void disablePlugin(final String pluginKey) {
        enabled.put(pluginKey, false);
    }

    @Override
    public void enablePlugins(final String... pluginKeys) {
        for (final String pluginKey : pluginKeys) {
            enabled.put(pluginKey, true);
        }
    }
}
