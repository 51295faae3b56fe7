/* Part of the host stand-in: the descriptor's web items of a section whose conditions pass. */
package host;

import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class HostWebInterfaceManager implements DynamicWebInterfaceManager {
    private final PluginDescriptor descriptor;

    public HostWebInterfaceManager(final PluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public List<String> getDisplayableWebItems(final String section, final Map<String, Object> context) {
        // Items keep descriptor order, not weight order; conditions get an empty map, not their
        // param elements.
        return descriptor.modules("web-item").stream()
                .filter(item -> item.getAttribute("section").equals(section))
                .filter(item -> descriptor.condition(item, Condition.class).map(condition -> {
                    condition.init(Collections.emptyMap());
                    return condition.shouldDisplay(context);
                }).orElse(true))
                .map(item -> item.getAttribute("key"))
                .collect(Collectors.toList());
    }
}
