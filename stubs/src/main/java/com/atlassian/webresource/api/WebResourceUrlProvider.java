/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.webresource.api;

public interface WebResourceUrlProvider {
    String getStaticResourcePrefix(String contributedHash, String resourceCounter, UrlMode urlMode);

    String getResourceUrl(String moduleKey, String resourceName);
}
