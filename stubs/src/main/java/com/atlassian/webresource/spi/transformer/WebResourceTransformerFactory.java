/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.webresource.spi.transformer;

import com.atlassian.webresource.api.transformer.TransformerParameters;

public interface WebResourceTransformerFactory {
    TransformerUrlBuilder makeUrlBuilder(TransformerParameters parameters);

    UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters parameters);
}
