/*
 * A noisy-neighbour operation under the key SCHEDULER_SLOW_JOB that creates one recurring
 * scheduler job whose runs outlast their interval. execute registers this object as the runner for
 * its key and schedules the single job id to run locally every 60 seconds, starting now. Each
 * callback to runJob sleeps 70 seconds before reporting success. terminate removes the job and
 * then the runner.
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
public class SchedulerSlowJobOperation implements NoisyNeighbourOperation, JobRunner {

    private static final Logger logger = LoggerFactory.getLogger(SchedulerSlowJobOperation.class);
    private static final String KEY = "SCHEDULER_SLOW_JOB";
    private static final JobRunnerKey JOB_KEY = JobRunnerKey.of(SchedulerSlowJobOperation.class.getName());
    /**
     * A single fixed id shared by execute and terminate, so terminate removes the job that execute
     * created.
     */
    private static final JobId JOB_ID = JobId.of(KEY);

    private final SchedulerService schedulerService;
    private final I18nResolver i18nResolver;

    @Autowired
    public SchedulerSlowJobOperation(@ComponentImport final SchedulerService schedulerService, @ComponentImport final I18nResolver i18nResolver) {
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
        // Registration comes before scheduling, so the runner key is already bound to this object
        // when the first run falls due.
        schedulerService.registerJobRunner(JOB_KEY, this);
        final JobConfig jobConfig =
                JobConfig.forJobRunnerKey(JOB_KEY)
                        .withRunMode(RunMode.RUN_LOCALLY)
                        .withSchedule(Schedule.forInterval(60_000, new Date()));
        schedulerService.scheduleJob(JOB_ID, jobConfig);
    }

    @Override
    public JobRunnerResponse runJob(final JobRunnerRequest request) {
        try {
            Thread.sleep(TimeUnit.SECONDS.toMillis(70));
        } catch (InterruptedException exception) {
            logger.debug("Scheduler thread interrupted");
            // The flag is restored rather than swallowed, and the run still returns success, so
            // the scheduler treats it as a normal completion.
            Thread.currentThread().interrupt();
        }
        return JobRunnerResponse.success();
    }

    @Override
    public void terminate() {
        // The job is unscheduled before the runner is unregistered.
        schedulerService.unscheduleJob(JOB_ID);
        schedulerService.unregisterJobRunner(JOB_KEY);
    }
}
