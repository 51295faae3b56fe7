/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.webresource.api.assembler;

public interface AssembledResources {
    /** The required resources not yet drained, whose conditions pass. */
    WebResourceSet drainIncludedResources();
}
