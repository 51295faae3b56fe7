/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.soy.renderer;

import java.util.Map;

public interface SoyTemplateRenderer {
    String render(String completeModuleKey, String templateName, Map<String, Object> data);
}
