/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.sal.api.net;

public interface Request {
    Request setHeader(String name, String value);

    Request setSoTimeout(int milliseconds);

    Request setConnectionTimeout(int milliseconds);

    /** Sends the request and returns the response body; a failed request or error status throws. */
    String execute() throws ResponseException;

    enum MethodType {
        GET, POST, PUT, DELETE
    }
}
