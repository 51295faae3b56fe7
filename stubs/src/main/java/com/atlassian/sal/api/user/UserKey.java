/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.sal.api.user;

import java.util.Objects;

public final class UserKey {
    private final String stringValue;

    public UserKey(final String stringValue) {
        this.stringValue = Objects.requireNonNull(stringValue);
    }

    public String getStringValue() {
        return stringValue;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof UserKey && ((UserKey) other).stringValue.equals(stringValue);
    }

    @Override
    public int hashCode() {
        return stringValue.hashCode();
    }

    @Override
    public String toString() {
        return stringValue;
    }
}
