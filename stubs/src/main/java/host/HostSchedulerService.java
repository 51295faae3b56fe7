/* Part of the host stand-in: job runners and jobs on a scheduled thread pool of a fixed size. */
package host;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostSchedulerService implements SchedulerService {
    private static final Logger logger = LoggerFactory.getLogger(HostSchedulerService.class);

    private final ScheduledThreadPoolExecutor executor;
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, Future<?>> jobs = new ConcurrentHashMap<>();

    public HostSchedulerService(final int threads) {
        executor = new ScheduledThreadPoolExecutor(threads);
    }

    public ScheduledThreadPoolExecutor getExecutor() {
        return executor;
    }

    public boolean isRegistered(final JobRunnerKey jobRunnerKey) {
        return runners.containsKey(jobRunnerKey);
    }

    public boolean isScheduled(final JobId jobId) {
        return jobs.containsKey(jobId);
    }

    @Override
    public void registerJobRunner(final JobRunnerKey jobRunnerKey, final JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(final JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    /** Schedules the job, in place of an earlier job of the same id. */
    @Override
    public void scheduleJob(final JobId jobId, final JobConfig jobConfig) {
        final Schedule schedule = jobConfig.getSchedule();
        final long delay = Math.max(0, schedule.getFirstRunTime().getTime() - System.currentTimeMillis());
        final Runnable run = () -> runJob(jobId, jobConfig.getJobRunnerKey());
        final Future<?> job = schedule.getIntervalInMillis() > 0
                ? executor.scheduleAtFixedRate(run, delay, schedule.getIntervalInMillis(), TimeUnit.MILLISECONDS)
                : executor.schedule(run, delay, TimeUnit.MILLISECONDS);
        final Future<?> replaced = jobs.put(jobId, job);
        if (replaced != null) {
            replaced.cancel(true);
        }
    }

    /** Removes the job; a run in progress is interrupted. */
    @Override
    public void unscheduleJob(final JobId jobId) {
        final Future<?> job = jobs.remove(jobId);
        if (job != null) {
            job.cancel(true);
        }
    }

    private void runJob(final JobId jobId, final JobRunnerKey jobRunnerKey) {
        final JobRunner runner = runners.get(jobRunnerKey);
        if (runner == null) {
            logger.warn("No job runner {} for job {}", jobRunnerKey, jobId);
            return;
        }
        // The runner gets an empty request, without the job id, job config or start time that the
        // real scheduler hands it, and its response is dropped.
        runner.runJob(new JobRunnerRequest() {
        });
    }
}
