/*
 * Transformer factory that adds nothing to resource URLs. Its transformers replace each resource's
 * content with a fixed marker string after blocking about 2.5 seconds on every transform call.
 */
package com.atlassian.diagnostics.noisyneighbour.web.transformers;

import com.atlassian.plugin.webresource.transformer.CharSequenceDownloadableResource;
import com.atlassian.webresource.api.transformer.TransformerParameters;
import com.atlassian.webresource.spi.transformer.TransformerUrlBuilder;
import com.atlassian.webresource.spi.transformer.UrlReadingWebResourceTransformer;
import com.atlassian.webresource.spi.transformer.WebResourceTransformerFactory;

public class VerySlowUrlReadingTransformer implements WebResourceTransformerFactory {

    @Override
    public TransformerUrlBuilder makeUrlBuilder(TransformerParameters transformerParameters) {
        return urlBuilder -> {};
    }

    @Override
    public UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters transformerParameters) {
        // Each application wraps the next resource in a fresh anonymous
        // CharSequenceDownloadableResource; the delay comes only when its transform runs, not when
        // the wrapper is built.
        return (transformableResource, queryParams) -> new CharSequenceDownloadableResource(transformableResource.nextResource()) {

            @Override
            protected String transform(CharSequence originalContent) {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    // The stack trace is printed and the interrupt flag restored, so an interrupt
                    // cuts the wait short but still returns the marker.
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                // The original content is dropped; getClass() reports the anonymous subclass's
                // name.
                return "url-reading-web-resource-transformer - Transformed content using:" + getClass().getName();
            }
        };
    }
}
