/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Streams the wrapped resource's content as transform() turns it, in UTF-8. */
public abstract class CharSequenceDownloadableResource implements DownloadableResource {
    private final DownloadableResource originalResource;

    protected CharSequenceDownloadableResource(final DownloadableResource originalResource) {
        this.originalResource = originalResource;
    }

    @Override
    public void streamResource(final OutputStream out) throws IOException {
        final ByteArrayOutputStream original = new ByteArrayOutputStream();
        originalResource.streamResource(original);
        final CharSequence transformed = transform(original.toString(StandardCharsets.UTF_8));
        out.write(transformed.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected abstract CharSequence transform(CharSequence originalContent);
}
