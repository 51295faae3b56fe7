/* Part of the host stand-in: outgoing HTTP requests, sent for real. */
package host;

import com.atlassian.sal.api.net.MarshallingRequestFactory;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class HostRequestFactory implements MarshallingRequestFactory<HostRequestFactory.HostRequest> {

    @Override
    public HostRequest createRequest(final Request.MethodType methodType, final String url) {
        return new HostRequest(methodType, url);
    }

    public static final class HostRequest implements Request {
        private final MethodType methodType;
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private int soTimeout;
        private int connectionTimeout;

        private HostRequest(final MethodType methodType, final String url) {
            this.methodType = methodType;
            this.url = url;
        }

        @Override
        public HostRequest setHeader(final String name, final String value) {
            headers.put(name, value);
            return this;
        }

        @Override
        public HostRequest setSoTimeout(final int milliseconds) {
            soTimeout = milliseconds;
            return this;
        }

        @Override
        public HostRequest setConnectionTimeout(final int milliseconds) {
            connectionTimeout = milliseconds;
            return this;
        }

        @Override
        public String execute() throws ResponseException {
            try {
                final HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
                connection.setRequestMethod(methodType.name());
                headers.forEach(connection::setRequestProperty);
                // Unset timeouts stay 0, which HttpURLConnection treats as no limit; the host's
                // factory applies default timeouts.
                connection.setConnectTimeout(connectionTimeout);
                connection.setReadTimeout(soTimeout);
                final int status = connection.getResponseCode();
                final InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                final String content = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
                // Only 4xx and 5xx answers fail here, as a plain ResponseException; the host's
                // request throws a ResponseStatusException for any non-2xx answer.
                if (status >= 400) {
                    throw new ResponseException(methodType + " " + url + " answered " + status + ": " + content, null);
                }
                return content;
            } catch (IOException e) {
                throw new ResponseException(methodType + " " + url + " failed", e);
            }
        }
    }
}
