/*
 * The host stand-in: loads the plug-in the way its host application does, so that every job runs
 * on this machine. It opens the H2 database, reads the plug-in's descriptor, builds a Spring context
 * of host services, starts the plug-in's own Spring context as its child, creates the tables of
 * the <ao> entities and serves the REST resources, servlets and web resources over Jetty.
 *
 * Settings are system properties: host.port (2990; 0 takes a free port), host.user and
 * host.password (admin, admin), host.db.url (an in-memory H2 database), host.db.pool.size (10),
 * host.scheduler.threads (4), host.metrics.enabled (true) and atlassian.dev.mode (false).
 */
package host;

import com.atlassian.sal.api.UrlMode;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Servlet;
import jakarta.ws.rs.Path;

import java.util.EnumSet;
import java.util.Locale;
import java.util.ResourceBundle;

import net.java.ao.Entity;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;

public final class HostMain {
    private final GenericApplicationContext hostContext;
    private final Server server;
    private final HostApplicationProperties applicationProperties;

    private HostMain(final GenericApplicationContext hostContext, final Server server,
                     final HostApplicationProperties applicationProperties) {
        this.hostContext = hostContext;
        this.server = server;
        this.applicationProperties = applicationProperties;
    }

    public static void main(final String[] args) throws Exception {
        final HostMain host = start();
        // Printed, not logged: Maven's quiet mode, which the start command uses, hides info logs.
        System.out.println("Host started at " + host.getBaseUrl());
        host.server.join();
    }

    public static HostMain start() throws Exception {
        final ClassLoader classLoader = HostMain.class.getClassLoader();
        final HostDatabase database = new HostDatabase(
                System.getProperty("host.db.url", "jdbc:h2:mem:noisyneighbour;DB_CLOSE_DELAY=-1"),
                Integer.getInteger("host.db.pool.size", 10));
        final PluginDescriptor descriptor = PluginDescriptor.load(classLoader);

        final HostApplicationProperties applicationProperties = new HostApplicationProperties();
        final HostSecurity security = new HostSecurity(System.getProperty("host.user", "admin"),
                System.getProperty("host.password", "admin"), applicationProperties);
        final HostActiveObjects activeObjects = new HostActiveObjects(database);
        final HostWebResources webResources = new HostWebResources(descriptor, applicationProperties);
        final GenericApplicationContext hostContext = new GenericApplicationContext();
        final Object[] services = {applicationProperties, security, database, activeObjects, webResources,
                new HostI18nResolver(ResourceBundle.getBundle(i18nLocation(descriptor), Locale.ROOT, classLoader)),
                new HostTemplateRenderer(), new HostCacheManager(),
                new HostSchedulerService(Integer.getInteger("host.scheduler.threads", 4)),
                new HostClusterLockService(), new HostPluginController(), new HostRequestFactory(),
                new HostWebInterfaceManager(descriptor), new HostSoyTemplateRenderer(descriptor)};
        for (final Object service : services) {
            hostContext.getBeanFactory().registerSingleton(service.getClass().getName(), service);
        }
        hostContext.refresh();

        for (final Element ao : descriptor.modules("ao")) {
            for (final Element entity : PluginDescriptor.children(ao, "entity")) {
                activeObjects.createTable(Class.forName(entity.getTextContent().trim(), true, classLoader)
                        .asSubclass(Entity.class));
            }
        }
        final ClassPathXmlApplicationContext pluginContext = new ClassPathXmlApplicationContext(
                new String[]{"classpath*:META-INF/spring/*.xml"}, hostContext);

        final Server server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        // Listens on the loopback interface only, so nothing off this machine can reach the host.
        connector.setHost("127.0.0.1");
        connector.setPort(Integer.getInteger("host.port", 2990));
        server.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addFilter(new FilterHolder(security), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (final Element rest : descriptor.modules("rest")) {
            context.addServlet(new ServletHolder(new ServletContainer(restResources(rest, pluginContext))),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        for (final Element servlet : descriptor.modules("servlet")) {
            final Class<? extends Servlet> type = Class.forName(servlet.getAttribute("class"), true, classLoader)
                    .asSubclass(Servlet.class);
            for (final Element urlPattern : PluginDescriptor.children(servlet, "url-pattern")) {
                // The servlet class must already be a bean in the plug-in context, as getBean
                // throws otherwise, whereas the plug-in framework creates a servlet module's
                // instance itself.
                context.addServlet(new ServletHolder(pluginContext.getBean(type)),
                        "/plugins/servlet" + urlPattern.getTextContent().trim());
            }
        }
        context.addServlet(new ServletHolder(webResources), "/s/*");
        server.setHandler(context);
        server.start();
        applicationProperties.setPort(connector.getLocalPort());
        return new HostMain(hostContext, server, applicationProperties);
    }

    private static String i18nLocation(final PluginDescriptor descriptor) {
        return descriptor.modules("resource").stream()
                .filter(resource -> resource.getAttribute("type").equals("i18n"))
                .map(resource -> resource.getAttribute("location"))
                .findFirst().orElseThrow(() -> new IllegalStateException("The descriptor has no i18n resource"));
    }

    /** The @Path classes of the module's packages: the plug-in's bean of a class where there is one, else the class. */
    private static ResourceConfig restResources(final Element rest, final ClassPathXmlApplicationContext pluginContext)
            throws ClassNotFoundException {
        final ResourceConfig config = new ResourceConfig().register(JacksonFeature.class);
        final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        for (final Element restPackage : PluginDescriptor.children(rest, "package")) {
            for (final BeanDefinition candidate : scanner.findCandidateComponents(restPackage.getTextContent().trim())) {
                final Class<?> type = Class.forName(candidate.getBeanClassName(), true, pluginContext.getClassLoader());
                final String[] beans = pluginContext.getBeanNamesForType(type);
                if (beans.length == 1) {
                    config.register(pluginContext.getBean(beans[0]));
                } else {
                    config.register(type);
                }
            }
        }
        return config;
    }

    public String getBaseUrl() {
        return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
    }

    /** The host service of the given type. */
    public <T> T getService(final Class<T> type) {
        return hostContext.getBean(type);
    }
}
