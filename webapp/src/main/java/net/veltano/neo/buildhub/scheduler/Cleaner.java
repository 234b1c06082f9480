/*
 * Quartz job that runs the hub's age-based clean with the day count from BuildHubConfig. An
 * IOException is wrapped in JobExecutionException for Quartz, and the start and stop are logged in
 * every case.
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

public class Cleaner implements Job {
    
    private static Logger log = LoggerFactory.getLogger(Cleaner.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        
        log.info("starting Cleaner job");
        try {
            BuildHubConfig config = ConfigRegistry.CONFIG_REGISTRY.getConfig(BuildHubConfig.class);
            // On the first run this may create the hub, which loads every build and reconfigures
            // the scheduler.
            LAffreuxSingleton.getInstance().clean(config.getDays());
        }
        catch (IOException e) {
            throw new JobExecutionException(e);
        }
        finally {
            log.info("stopping Cleaner job");
        }
    }
}
