/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.sal.api.permission;

public interface PermissionEnforcer {
    /** Returns when the current user is a system administrator, else throws. */
    void enforceSystemAdmin();
}
