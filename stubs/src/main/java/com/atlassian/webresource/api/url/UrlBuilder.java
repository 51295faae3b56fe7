/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.webresource.api.url;

/** What a condition or transformer adds to a web-resource URL; this plug-in adds nothing. */
public interface UrlBuilder {
}
