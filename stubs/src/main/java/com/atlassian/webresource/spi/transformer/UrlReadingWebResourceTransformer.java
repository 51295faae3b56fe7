/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.webresource.spi.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.transformer.TransformableResource;

public interface UrlReadingWebResourceTransformer {
    DownloadableResource transform(TransformableResource transformableResource, QueryParams params);
}
