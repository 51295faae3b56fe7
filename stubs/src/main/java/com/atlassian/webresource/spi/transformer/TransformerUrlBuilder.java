/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.webresource.spi.transformer;

import com.atlassian.webresource.api.url.UrlBuilder;

public interface TransformerUrlBuilder {
    void addToUrl(UrlBuilder urlBuilder);
}
