/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.plugin.internal.util;

public final class PluginUtils {
    /** The host's dev-mode setting, a system property that is off unless set to true. */
    public static final String ATLASSIAN_DEV_MODE = "atlassian.dev.mode";

    private PluginUtils() {
    }

    public static boolean isAtlassianDevMode() {
        return Boolean.getBoolean(ATLASSIAN_DEV_MODE);
    }
}
