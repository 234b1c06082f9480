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

public class QuartzUtils {

    private static final Logger log = LoggerFactory.getLogger(QuartzUtils.class);


    private QuartzUtils() {
        // QuartzUtils is a static class
    }


    public static Scheduler getScheduler() throws SchedulerException {
        log.info("------- Initializing -------------------");

        // First we must get a reference to a scheduler
        final StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
        schedulerFactory.initialize(QuartzUtils.class.getResourceAsStream("/quartz.properties"));
        final Scheduler scheduler = schedulerFactory.getScheduler();
        log.info("------- Initialization Complete --------");

        return scheduler;
    }

    final static TriggerKey triggerKey = TriggerKey.triggerKey("checkerTrigger", "telescreen");

    public static Scheduler clearConfigureAndStartExistingScheduler(final Scheduler scheduler, final String cronExpression) throws SchedulerException, ParseException {

        if (!CronExpression.isValidExpression(cronExpression)) {
            throw new ParseException("not a valid cron expression : " + cronExpression, -1);
        }

        try {
            scheduler.unscheduleJob(triggerKey);
        } catch (Exception e) {
            log.error("ignored exception", e);
        }

        log.info("------- Scheduling Jobs ----------------");

        // cleaner definition - define the job and tie it to the Cleaner class
        final JobDetail job = JobBuilder.newJob(Cleaner.class)
            .withIdentity("cleaner", "buildhub")
            .build();

        // Trigger the job according to the cron expression
        final Trigger trigger = TriggerBuilder.newTrigger()
            .withIdentity(triggerKey)
            .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
            .build();

        // Tell quartz to schedule the job using our trigger
        final Date ft = scheduler.scheduleJob(job, trigger);
        // once all scheduling is done, start the scheduler
        scheduler.start();
        log.info("{} has been scheduled to run at: {} and repeat based on expression: {}",job.getKey(), ft, cronExpression);

        return scheduler;
    }
}
