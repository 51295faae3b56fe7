/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.webresource.api;

public enum UrlMode {
    ABSOLUTE, AUTO
}
