/* Part of the host stand-in: renders Velocity templates from the plug-in's class path. */
package host;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class HostTemplateRenderer implements TemplateRenderer {
    private final VelocityEngine velocity = new VelocityEngine();

    public HostTemplateRenderer() {
        velocity.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        velocity.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        velocity.init();
    }

    @Override
    public void render(final String templateName, final Map<String, Object> context, final Writer writer) {
        // Only the caller's context reaches the template; the host also adds default context
        // items.
        velocity.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer);
    }
}
