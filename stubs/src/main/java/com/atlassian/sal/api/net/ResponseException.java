/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.sal.api.net;

public class ResponseException extends Exception {
    public ResponseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
