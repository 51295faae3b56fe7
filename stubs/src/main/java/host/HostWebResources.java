/*
 * Part of the host stand-in: web resources. Assemblers write the required web resources whose
 * conditions pass as HTML tags; their URLs are under /s/, where this servlet serves each file
 * through the transformers that its web resource names for the file's extension.
 */
package host;

import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.atlassian.webresource.api.assembler.AssembledResources;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;
import com.atlassian.webresource.api.assembler.WebResourceSet;
import com.atlassian.webresource.api.transformer.TransformerParameters;
import com.atlassian.webresource.api.url.UrlBuilder;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;
import com.atlassian.webresource.spi.transformer.WebResourceTransformerFactory;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.Element;

public class HostWebResources extends HttpServlet implements PageBuilderService, WebResourceUrlProvider {
    private static final long serialVersionUID = 1L;
    private static final String DOWNLOAD_PATH = "/download/resources/";

    private final transient PluginDescriptor descriptor;
    private final transient ApplicationProperties applicationProperties;

    public HostWebResources(final PluginDescriptor descriptor, final ApplicationProperties applicationProperties) {
        this.descriptor = descriptor;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public WebResourceAssembler assembler() {
        return new Assembler();
    }

    @Override
    public String getStaticResourcePrefix(final String contributedHash, final String resourceCounter,
                                          final UrlMode urlMode) {
        final String baseUrl = urlMode == UrlMode.ABSOLUTE
                ? applicationProperties.getBaseUrl(com.atlassian.sal.api.UrlMode.ABSOLUTE) : "";
        return baseUrl + "/s/" + contributedHash + "/" + resourceCounter + "/_";
    }

    @Override
    public String getResourceUrl(final String moduleKey, final String resourceName) {
        return DOWNLOAD_PATH + moduleKey + "/" + resourceName;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final String path = String.valueOf(request.getPathInfo());
        final int download = path.indexOf(DOWNLOAD_PATH);
        final String moduleAndName = download < 0 ? "" : path.substring(download + DOWNLOAD_PATH.length());
        final int slash = moduleAndName.lastIndexOf('/');
        final Optional<Element> webResource = slash < 0 ? Optional.empty()
                : descriptor.module("web-resource", moduleAndName.substring(0, slash));
        final String name = moduleAndName.substring(slash + 1);
        final Optional<Element> file = webResource.flatMap(module -> PluginDescriptor.children(module, "resource")
                .stream().filter(resource -> resource.getAttribute("name").equals(name)).findFirst());
        if (file.isEmpty()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        final String location = file.get().getAttribute("location");
        DownloadableResource resource = out -> {
            try (InputStream in = descriptor.getClassLoader().getResourceAsStream(location)) {
                if (in == null) {
                    throw new IOException("No resource at " + location);
                }
                in.transferTo(out);
            }
        };
        for (final WebResourceTransformerFactory transformer : transformers(webResource.get(), name)) {
            final DownloadableResource original = resource;
            // Transformers get empty parameters and query params here, not the plug-in key, module
            // key and URL parameters that the host passes.
            resource = transformer.makeResourceTransformer(new TransformerParameters() {
            }).transform(() -> original, new QueryParams() {
            });
        }
        // No Content-Type or caching headers are set on the response, unlike the host's resource
        // servlet.
        resource.streamResource(response.getOutputStream());
    }

    private List<WebResourceTransformerFactory> transformers(final Element webResource, final String fileName) {
        final String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        final List<WebResourceTransformerFactory> transformers = new ArrayList<>();
        for (final Element transformation : PluginDescriptor.children(webResource, "transformation")) {
            if (transformation.getAttribute("extension").equals(extension)) {
                for (final Element transformer : PluginDescriptor.children(transformation, "transformer")) {
                    final Element module = descriptor.module("url-reading-web-resource-transformer",
                            transformer.getAttribute("key")).orElseThrow(() -> new IllegalStateException(
                            "No transformer " + transformer.getAttribute("key")));
                    transformers.add(descriptor.newInstance(module.getAttribute("class"),
                            WebResourceTransformerFactory.class));
                }
            }
        }
        return transformers;
    }

    private boolean conditionPasses(final Element webResource) {
        return descriptor.condition(webResource, UrlReadingCondition.class).map(condition -> {
            condition.init(Collections.emptyMap());
            // What the condition adds to the URL is dropped, and it is then asked with empty query
            // params, where the host reads those values back from the URL.
            condition.addToUrl(new UrlBuilder() {
            });
            return condition.shouldDisplay(new QueryParams() {
            });
        }).orElse(true);
    }

    private void writeTags(final Element webResource, final Appendable out, final UrlMode urlMode) throws IOException {
        final String completeKey = descriptor.getPluginKey() + ":" + webResource.getAttribute("key");
        // Each file gets its own tag and the web resource's dependencies are not followed; the
        // host batches resources and includes their dependencies first.
        for (final Element resource : PluginDescriptor.children(webResource, "resource")) {
            final String name = resource.getAttribute("name");
            final String url = getStaticResourcePrefix("1", "1", urlMode) + getResourceUrl(completeKey, name);
            if (name.endsWith(".js")) {
                out.append("<script type=\"text/javascript\" src=\"").append(url).append("\"></script>\n");
            } else if (name.endsWith(".css")) {
                out.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"").append(url).append("\">\n");
            }
        }
    }

    private final class Assembler implements WebResourceAssembler, RequiredResources, AssembledResources {
        private final Set<String> required = new LinkedHashSet<>();

        @Override
        public RequiredResources resources() {
            return this;
        }

        @Override
        public AssembledResources assembled() {
            return this;
        }

        @Override
        public RequiredResources requireWebResource(final String moduleCompleteKey) {
            required.add(moduleCompleteKey);
            return this;
        }

        @Override
        public WebResourceSet drainIncludedResources() {
            final List<Element> included = new ArrayList<>();
            for (final String key : required) {
                descriptor.module("web-resource", key).filter(HostWebResources.this::conditionPasses)
                        .ifPresent(included::add);
            }
            // Clearing lets a key that is required again be written again; the host's assembler
            // skips resources it has already drained.
            required.clear();
            return (writer, urlMode) -> {
                try {
                    for (final Element webResource : included) {
                        writeTags(webResource, writer, urlMode);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            };
        }
    }
}
