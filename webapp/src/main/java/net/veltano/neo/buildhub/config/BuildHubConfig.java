/*
 * Exposes the buildhub configuration's schedule, schedule description and day count as typed
 * accessors over the key/value store inherited from AbstractConfig, with the schedule pair
 * editable at runtime through JMX.
 */
package net.veltano.neo.buildhub.config;

import java.io.IOException;
import java.text.ParseException;

import net.veltano.neo.geppaequo.config.AbstractConfig;
import net.veltano.neo.geppaequo.config.Config;

import org.quartz.CronExpression;
import org.weakref.jmx.Managed;

@Config(name="buildhub")
public final class BuildHubConfig extends AbstractConfig {
    
    public BuildHubConfig() throws IOException {
    }
    
    @Managed
    public String getSchedule() {
        return get("schedule");
    }
    
    @Managed
    public void setSchedule(String cronExpression) throws ParseException {
        if (CronExpression.isValidExpression(cronExpression)) {
            set("schedule", cronExpression);
        }
        else {
            // An invalid expression leaves the stored schedule unchanged; -1 is passed as the
            // offset because no error position is reported.
            throw new ParseException("not a valid cron expression : "+cronExpression, -1);
        }
    }

    @Managed
    public String getScheduleDescription() {
        return get("scheduleDescription");
    }
    
    @Managed
    public void setScheduleDescription(String description) {
        set("scheduleDescription", description);
    }
    
    public int  getDays() {
        return getInt("days");
    }

    public void setDays(Integer days) {
        set("days", days);
    }
   

}
