/*
 * Part of the host stand-in: the one user, a system administrator, who authenticates with HTTP
 * Basic. A wrong password is answered 401; no credentials is the anonymous user. The login page,
 * /login, challenges for the credentials and then sends the user on to its os_destination.
 */
package host;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.permission.PermissionEnforcer;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HostSecurity implements UserManager, PermissionEnforcer, LoginUriProvider, Filter {
    private static final String USER_ATTRIBUTE = HostSecurity.class.getName() + ".user";
    private static final String CHALLENGE = "Basic realm=\"host\"";
    private static final String LOGIN_PATH = "/login";

    private final String userName;
    private final String password;
    private final ApplicationProperties applicationProperties;
    private final ThreadLocal<UserKey> currentUser = new ThreadLocal<>();

    public HostSecurity(final String userName, final String password, final ApplicationProperties applicationProperties) {
        this.userName = userName;
        this.password = password;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        final String authorization = ((HttpServletRequest) request).getHeader(HttpHeaders.AUTHORIZATION);
        final boolean login = LOGIN_PATH.equals(((HttpServletRequest) request).getRequestURI());
        UserKey user = null;
        if (authorization != null || login) {
            if (authorization == null || !isValid(authorization)) {
                ((HttpServletResponse) response).setHeader(HttpHeaders.WWW_AUTHENTICATE, CHALLENGE);
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            user = new UserKey(userName);
        }
        if (login) {
            ((HttpServletResponse) response).sendRedirect(request.getParameter("os_destination"));
            return;
        }
        request.setAttribute(USER_ATTRIBUTE, user);
        currentUser.set(user);
        try {
            chain.doFilter(request, response);
        } finally {
            currentUser.remove();
        }
    }

    private boolean isValid(final String authorization) {
        if (!authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            final String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8);
            return credentials.equals(userName + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public UserKey getRemoteUserKey(final HttpServletRequest request) {
        return (UserKey) request.getAttribute(USER_ATTRIBUTE);
    }

    @Override
    public boolean isSystemAdmin(final UserKey userKey) {
        // Admin here means only the configured user name; the real host checks the user's
        // permissions.
        return userKey != null && userKey.getStringValue().equals(userName);
    }

    @Override
    public void enforceSystemAdmin() {
        if (!isSystemAdmin(currentUser.get())) {
            // Where the real enforcer throws SAL's NotAuthenticatedException or
            // AuthorisationException, an anonymous caller here gets a JAX-RS 401 with a Basic
            // challenge.
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .header(HttpHeaders.WWW_AUTHENTICATE, CHALLENGE).build());
        }
    }

    @Override
    public URI getLoginUri(final URI returnUri) {
        return URI.create(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + LOGIN_PATH + "?os_destination="
                + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
