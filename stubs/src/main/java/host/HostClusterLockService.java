/* Part of the host stand-in: one lock per name, on this one node. */
package host;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class HostClusterLockService implements ClusterLockService {
    private final Map<String, HostClusterLock> locks = new ConcurrentHashMap<>();

    @Override
    public HostClusterLock getLockForName(final String lockName) {
        return locks.computeIfAbsent(lockName, name -> new HostClusterLock());
    }

    /** lock() waits while another thread holds it; unlock() by a thread that does not hold it throws. */
    public static final class HostClusterLock extends ReentrantLock implements ClusterLock {
        private static final long serialVersionUID = 1L;
    }
}
