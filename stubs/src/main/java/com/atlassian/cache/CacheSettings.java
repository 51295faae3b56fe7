/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.cache;

/** The settings a cache is made with; none are set by this plug-in. */
public final class CacheSettings {
    CacheSettings() {
    }
}
