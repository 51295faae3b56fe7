/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package com.atlassian.core.task.longrunning;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A task timed from run() to stopTimer(). */
public abstract class AbstractLongRunningTask implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(AbstractLongRunningTask.class);
    private long startTime;

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
    }

    protected void stopTimer() {
        logger.debug("{} took {} ms", getName(), System.currentTimeMillis() - startTime);
    }

    protected abstract ResourceBundle getResourceBundle();

    public abstract String getName();
}
