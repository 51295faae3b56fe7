/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.plugin.web.api;

import java.util.List;
import java.util.Map;

public interface DynamicWebInterfaceManager {
    /** The keys of the section's web items whose conditions pass. */
    List<String> getDisplayableWebItems(String section, Map<String, Object> context);
}
