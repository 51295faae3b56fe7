/*
 * A noisy-neighbour operation under the key SCHEDULER_HIGH_UTILIZATION that fills the shared
 * scheduler with long-running work. execute registers this object as the job runner and then
 * schedules ten run-once, run-locally jobs that are due immediately. The scheduler calls back
 * runJob for each job, and every run sleeps 15 minutes, holding the thread it runs on. terminate
 * undoes both steps using the same job ids.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.scheduler;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NoisyNeighbourOperation.class)
public class SchedulerHighUtilizationOperation implements NoisyNeighbourOperation, JobRunner {

    private static final String KEY = "SCHEDULER_HIGH_UTILIZATION";
    /**
     * Bounds both the scheduling loop in execute and the unscheduling loop in terminate. The ids
     * KEY-0 to KEY-9 that one creates are therefore exactly those the other removes.
     */
    private static final int MAX_JOBS = 10;
    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(SchedulerHighUtilizationOperation.class.getName());
    private static final Logger logger = LoggerFactory.getLogger(SchedulerHighUtilizationOperation.class);

    private final SchedulerService schedulerService;
    private final I18nResolver i18nResolver;

    @Autowired
    public SchedulerHighUtilizationOperation(@ComponentImport SchedulerService schedulerService,
                                             @ComponentImport final I18nResolver i18nResolver) {
        this.schedulerService = schedulerService;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description." + KEY);
    }

    @Override
    public void execute() throws Exception {
        // Registering before scheduling means the runner key is already bound to this object when
        // the immediately-due jobs fire.
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
        for (int i = 0; i < MAX_JOBS; i++) {
            scheduleJob(i);
        }
    }

    private void scheduleJob(int index) throws SchedulerServiceException {
        // Ids must be built the same way here and in terminate; with index 3 this gives
        // SCHEDULER_HIGH_UTILIZATION-3.
        JobId jobId = JobId.of(KEY + "-" + index);
        JobConfig jobConfig =
                JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                        .withRunMode(RunMode.RUN_LOCALLY)
                        .withSchedule(Schedule.runOnce(new Date()));

        // Schedule.runOnce with the current time makes each job due at once, so all ten can start
        // about together.
        schedulerService.scheduleJob(jobId, jobConfig);
    }

    @Override
    public JobRunnerResponse runJob(final JobRunnerRequest jobRunnerRequest) {
        try {
            TimeUnit.MINUTES.sleep(15L);
        } catch (InterruptedException e) {
            logger.debug("Scheduler thread interrupted");
            // Restoring the interrupt flag leaves the interrupt visible to the scheduler thread;
            // the run still reports success.
            Thread.currentThread().interrupt();
        }
        return JobRunnerResponse.success();
    }

    @Override
    public void terminate() {
        for (int i = 0; i < MAX_JOBS; i++) {
            schedulerService.unscheduleJob(JobId.of(KEY + "-" + i));
        }
        // The runner is unregistered only after all ten job ids have been unscheduled.
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }
}
