/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.webresource.api.assembler;

import com.atlassian.webresource.api.UrlMode;

import java.io.Writer;

public interface WebResourceSet {
    void writeHtmlTags(Writer writer, UrlMode urlMode);
}
