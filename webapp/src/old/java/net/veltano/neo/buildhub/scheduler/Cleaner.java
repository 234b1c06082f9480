/*
 * Quartz job that, on each firing, reads the day count from BuildHubConfig in the ConfigRegistry
 * and passes it to clean on the LAffreuxSingleton instance. An IOException is wrapped as
 * JobExecutionException so that Quartz sees the run as failed, and the stop message is logged even
 * on failure.
 */
package net.veltano.neo.buildhub.scheduler;

import java.io.IOException;

import net.veltano.neo.buildhub.LAffreuxSingleton;
import net.veltano.neo.buildhub.config.BuildHubConfig;
import net.veltano.neo.geppaequo.config.ConfigRegistry;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class Cleaner implements Job {

    private static Logger log = LoggerFactory.getLogger(Cleaner.class);
    
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.info("starting Cleaner job");
        try {
            BuildHubConfig config = ConfigRegistry.getConfig(BuildHubConfig.class);
            LAffreuxSingleton.getInstance().clean(config.getDays());
        } catch (IOException e) {
            throw new JobExecutionException(e);
        } finally {
            log.info("stopping Cleaner job");
        }
    }
}
