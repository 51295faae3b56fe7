/*
 * Serves the admin page as HTML to system administrators and redirects everyone else to the login
 * page. doGet checks the remote user first. If that check fails, it rebuilds the full request URL,
 * including the query string, and asks the login URI provider for a login address built from it.
 * If the check passes, it puts all operations and the set of running operations from the service
 * into the template parameters and renders admin.vm straight into the response writer.
 */
package com.atlassian.diagnostics.noisyneighbour.web;

import com.atlassian.diagnostics.noisyneighbour.internal.NoisyNeighbourService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdminServlet extends HttpServlet {
    private static final long serialVersionUID = 5073399193217579768L;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final NoisyNeighbourService noisyNeighbourService;

    @Autowired
    public AdminServlet(
            @ComponentImport final UserManager userManager,
            @ComponentImport final LoginUriProvider loginUriProvider,
            @ComponentImport final TemplateRenderer templateRenderer,
            final NoisyNeighbourService noisyNeighbourService
    ) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.noisyNeighbourService = noisyNeighbourService;
    }

    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final UserKey userKey = userManager.getRemoteUserKey(request);
        // A null key means there is no logged-in user. A logged-in user who is not a system admin
        // is redirected the same way rather than getting an error status.
        if (userKey == null || !userManager.isSystemAdmin(userKey)) {
            redirectToLogin(request, response);
            return;
        }

        // The content type is set before getWriter is called below, so the writer encodes the page
        // as UTF-8.
        response.setContentType("text/html;charset=utf-8");

        Map<String, Object> params = new HashMap<>();
        params.put("operations", noisyNeighbourService.getAllOperations());
        params.put("runningOperations", noisyNeighbourService.getAllRunningOperations());

        templateRenderer.render("admin.vm", params, response.getWriter());
    }

    private void redirectToLogin(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    private URI getUri(final HttpServletRequest request) {
        // The servlet API returns a new buffer here, so appending the query string does not alter
        // the request. Without this step, a query such as ?tab=x would be missing from the URI
        // passed to the login provider.
        final StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
}
