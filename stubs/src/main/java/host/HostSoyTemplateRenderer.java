/* Part of the host stand-in: renders Soy templates from the soy resources of a web resource. */
package host;

import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.tofu.SoyTofu;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class HostSoyTemplateRenderer implements SoyTemplateRenderer {
    private final PluginDescriptor descriptor;
    private final Map<String, SoyTofu> compiled = new ConcurrentHashMap<>();

    public HostSoyTemplateRenderer(final PluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public String render(final String completeModuleKey, final String templateName, final Map<String, Object> data) {
        return compiled.computeIfAbsent(completeModuleKey, this::compile)
                .newRenderer(templateName).setData(data).renderHtml().getContent();
    }

    private SoyTofu compile(final String completeModuleKey) {
        final Element webResource = descriptor.module("web-resource", completeModuleKey)
                .orElseThrow(() -> new IllegalArgumentException("No web resource " + completeModuleKey));
        final SoyFileSet.Builder files = SoyFileSet.builder();
        // Only this web resource's own soy files are compiled; templates of its dependencies are
        // not added, as the host's renderer adds them.
        for (final Element resource : PluginDescriptor.children(webResource, "resource")) {
            if (resource.getAttribute("type").equals("soy")) {
                files.add(descriptor.getClassLoader().getResource(resource.getAttribute("location")),
                        resource.getAttribute("location"));
            }
        }
        return files.build().compileToTofu();
    }
}
