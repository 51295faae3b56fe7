/* Part of the host stand-in: the host's base URL, on this machine, known once the server listens. */
package host;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

public class HostApplicationProperties implements ApplicationProperties {
    private volatile int port;

    void setPort(final int port) {
        this.port = port;
    }

    @Override
    public String getBaseUrl(final UrlMode urlMode) {
        // The URL mode is ignored; SAL gives a path-only URL for RELATIVE.
        return "http://localhost:" + port;
    }
}
