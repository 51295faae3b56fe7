/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.webresource.api.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;

public interface TransformableResource {
    /** The resource as the transformers before this one left it. */
    DownloadableResource nextResource();
}
