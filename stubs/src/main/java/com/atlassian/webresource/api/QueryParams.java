/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.webresource.api;

/** The query parameters of a web-resource URL; this plug-in reads none. */
public interface QueryParams {
}
