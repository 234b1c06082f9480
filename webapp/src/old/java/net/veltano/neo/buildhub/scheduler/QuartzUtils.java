/*
 * Builds a Quartz scheduler from the quartz.properties classpath resource and arms it to run the
 * Cleaner job on a cron schedule. getScheduler comes first, and its result is passed to
 * clearConfigureAndStartExistingScheduler. That method can be called again with a new expression,
 * because it removes the trigger under the shared static key before scheduling afresh.
 */
package net.veltano.neo.buildhub.scheduler;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * useful functions for Quartz
 */
public class QuartzUtils {

    private static final Logger log = LoggerFactory.getLogger(QuartzUtils.class);

    /**
     * We only want static methods here.
     */
    private QuartzUtils() {}

    /**
     * initialise le scheduler à partir de quartz.properties
     * 
     * @return le scheduler
     * @throws SchedulerException
     */
    public static Scheduler getScheduler() throws SchedulerException {
        log.info("------- Initializing -------------------");
        StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
        schedulerFactory.initialize(QuartzUtils.class.getResourceAsStream("/quartz.properties"));
        Scheduler scheduler = schedulerFactory.getScheduler();
        log.info("------- Initialization Complete --------");
        return scheduler;
    }

    /**
     * A fixed key shared by every call, so a later call finds and removes the trigger that an
     * earlier call created.
     */
    static final TriggerKey triggerKey = TriggerKey.triggerKey("checkerTrigger", "telescreen");
    
    /**
     * <pre>
     * schedule un job de nettoyage selon l'expression cron spécifiée en paramètre
     *     http://www.quartz-scheduler.org/documentation/quartz-2.2.x/tutorials/crontrigger.html
     * </pre>
     * 
     * @param scheduler le scheduler
     * @param cronExpression
     * @return le scheduler
     * @throws SchedulerException
     * @throws ParseException
     */
    public static Scheduler clearConfigureAndStartExistingScheduler(Scheduler scheduler, String cronExpression) throws SchedulerException, ParseException {
        // This check runs before anything is unscheduled, so an invalid expression leaves the
        // current schedule intact. Quartz cron fields start with seconds: for example, "0 0 3 * *
        // ?" fires daily at 03:00.
        if (! CronExpression.isValidExpression(cronExpression)) {
            throw new ParseException("not a valid cron expression : "+cronExpression, -1);
        }
        
        try {
            // This returns false when no trigger exists yet. The job is built non-durable, so
            // removing its only trigger also removes the job, which lets scheduleJob below reuse
            // the name cleaner. Exceptions are logged and ignored.
            scheduler.unscheduleJob(triggerKey);
        } catch (Exception e) {
            log.error("ignored exception", e);
        }
        
        log.info("------- Scheduling Jobs ----------------");
        JobDetail job = JobBuilder.newJob(Cleaner.class).withIdentity("cleaner", "buildhub").build();
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(triggerKey)
                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
                .build();

        // ft is the first fire time computed from the cron expression.
        Date ft = scheduler.scheduleJob(job, trigger);
        scheduler.start();
        log.info("{} has been scheduled to run at: {} and repeat based on expression: {}", job.getKey(), ft, cronExpression);
        return scheduler;
    }
}
