/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.plugin.servlet;

import java.io.IOException;
import java.io.OutputStream;

public interface DownloadableResource {
    void streamResource(OutputStream out) throws IOException;
}
