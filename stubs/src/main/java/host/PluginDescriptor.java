/* Part of the host stand-in: reads the plug-in's descriptor, atlassian-plugin.xml, from the class path. */
package host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class PluginDescriptor {
    private final Element root;
    private final ClassLoader classLoader;

    private PluginDescriptor(final Element root, final ClassLoader classLoader) {
        this.root = root;
        this.classLoader = classLoader;
    }

    public static PluginDescriptor load(final ClassLoader classLoader) throws Exception {
        try (InputStream in = classLoader.getResourceAsStream("atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("No atlassian-plugin.xml on the class path");
            }
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Parsed whole up front, as threads read the document at once and a deferred one changes on reading.
            factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            return new PluginDescriptor(factory.newDocumentBuilder().parse(in).getDocumentElement(), classLoader);
        }
    }

    public String getPluginKey() {
        return root.getAttribute("key");
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /** The plug-in's modules of one kind, in the order the descriptor gives them. */
    public List<Element> modules(final String tag) {
        return children(root, tag);
    }

    /** The module of a kind by its key, or by its complete key, "plugin-key:module-key". */
    public Optional<Element> module(final String tag, final String key) {
        final String moduleKey = key.startsWith(getPluginKey() + ":") ? key.substring(getPluginKey().length() + 1) : key;
        return modules(tag).stream().filter(module -> module.getAttribute("key").equals(moduleKey)).findFirst();
    }

    public static List<Element> children(final Element parent, final String tag) {
        final List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(tag)) {
                children.add((Element) node);
            }
        }
        return children;
    }

    public <T> T newInstance(final String className, final Class<T> type) {
        try {
            return type.cast(Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /** A new instance of the class that the module's condition names, or empty where it has none. */
    public <T> Optional<T> condition(final Element module, final Class<T> type) {
        // Only the first condition element counts; invert and conditions groups are ignored,
        // though the plug-in framework honours both.
        return children(module, "condition").stream().findFirst()
                .map(condition -> newInstance(condition.getAttribute("class"), type));
    }
}
