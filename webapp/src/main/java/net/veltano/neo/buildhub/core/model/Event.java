package net.veltano.neo.buildhub.core.model;

import java.util.Date;

/**
 * One build event as clients send it: key, value and an optional level. The timestamp defaults to
 * the time the event is created, since clients send none. Events order by timestamp.
 */
public class Event implements Comparable<Event> {

    /**
     * The level names match Build.Status, so a "result" event's level can set the status. Its
     * character is appended to the event key to name the build property: info gives the bare key.
     */
    public enum Level {
        info(""),
        success("+"),
        warning("!"),
        danger("-");

        private final String character;

        Level(String character) {
            this.character = character;
        }

        public String character() {
            return character;
        }
    }

    private String key;
    private String value;
    private Level  level;
    private Date   timestamp = new Date();

    Event() {
    }

    public Event(String key, String value, Level level) {
        this.key   = key;
        this.value = value;
        this.level = level;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Level getLevel() {
        return level;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public int compareTo(Event o) {
        return timestamp.compareTo(o.timestamp);
    }

    @Override
    public String toString() {
        return "Event [key=" + key + ", value=" + value + ", level=" + level + ", timestamp=" + timestamp + "]";
    }
}
