/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.beehive;

public interface ClusterLockService {
    ClusterLock getLockForName(String lockName);
}
