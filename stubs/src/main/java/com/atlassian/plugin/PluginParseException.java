/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException(final String message) {
        super(message);
    }
}
