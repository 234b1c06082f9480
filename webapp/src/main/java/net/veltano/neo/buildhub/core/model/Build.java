/*
 * Models one build run keyed by a UUID: the events it received grouped by key, a string property
 * map, begin and end times and a status. add() is the main path: each event moves begin and end, a
 * "result" event may set the status, and a levelled event is copied into the property map. The
 * lifecycle field gates every mutator: it goes from inited to started on the first event, and once
 * close() or tellEverybodyThatIHaveBeenWritten() has run, any setter or add throws
 * IllegalStateException. Builds are equal and hashed by id but sorted by begin.
 */
package net.veltano.neo.buildhub.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Build implements Comparable<Build>, Closeable {
    /**
     * Matches a version 4 UUID, dashes optional.
     */
    public static final String UUID_REG_EXP = "[a-f0-9]{8}-?[a-f0-9]{4}-?4[a-f0-9]{3}-?[89ab][a-f0-9]{3}-?[a-f0-9]{12}";
    
    /**
     * inited lasts only until the first add(); closed and written are set only by close() and
     * tellEverybodyThatIHaveBeenWritten().
     */
    public enum Lifecycle {
        inited,
        started,
        closed,
        written,
    }
    
    /**
     * A "result" event is matched against these names exactly and case-sensitively, so "Success"
     * would not set success.
     */
    public enum Status {
        success,
        info,
        warning,
        danger
    }
    
    
    @JsonIgnore
    private final UUID  id;
    private Date begin;
    private Date end;
    private Status status;
    
    private final Map<String, String> propertyMap;
    /**
     * Read-only view over the same backing map, so callers of getPropertyMap see later changes
     * without being able to make them.
     */
    private final Map<String, String> unmodifiablePropertyMap;
    
    /**
     * Several events may share one key; they are kept in insertion order per key.
     */
    @JsonIgnore
    private final ListMultimap<String, Event> events;
    
    @JsonIgnore
    private Lifecycle lifecycle = Lifecycle.inited;
    
    /**
     * Begin and end start as the construction time, but the first added event replaces begin.
     */
    public Build(@JsonProperty("id") UUID buildId) {
        this.id     = buildId;
        this.begin  = new Date();
        this.end    = new Date();
        this.status = Status.info;
        this.events = ArrayListMultimap.create();
        this.propertyMap = Maps.newHashMap();
        this.unmodifiablePropertyMap = Collections.unmodifiableMap(this.propertyMap);
    }
    public Build(UUID buildId, List<Event> eventList) {
        this(buildId);
        this.setEventList(eventList);
    }
    public Build(UUID buildId, List<Event> eventList, Map<String,String> propertyMap) {
        this(buildId, eventList);
        privateSetPropertyMap(propertyMap);
    }
    public Build(UUID buildId, Map<String,String> propertyMap) {
        this(buildId);
        privateSetPropertyMap(propertyMap);
    }
    public Build(UUID buildId, Date begin, Date end, Status status) {
        this(buildId);
        this.begin = begin;
        this.end = end;
        this.status = status;
    }
    public Build(UUID buildId, Map<String,String> propertyMap, Date begin, Date end, Status status) {
        this(buildId, propertyMap);
        this.begin = begin;
        this.end = end;
        this.status = status;
    }
    /**
     * Begin, end and status from the event list are computed first and then overwritten by the
     * explicit arguments.
     */
    public Build(UUID buildId, List<Event> eventList, Map<String,String> propertyMap, Date begin, Date end, Status status) {
        this(buildId, eventList, propertyMap);
        this.begin = begin;
        this.end = end;
        this.status = status;
    }
    
    /**
     * Only written counts as read-only, even though closed also makes every mutator throw.
     */
    public boolean isReadonly() {
        return Lifecycle.written.equals(lifecycle);
    }
    
    @JsonIgnore
    public UUID getId() {
        return id;
    }
    public String getName() {
        return id.toString();
    }
    @JsonIgnore
    public String getShortName() {
        // The canonical UUID string begins with eight hex digits before the first dash, so this
        // yields that first group.
        return id.toString().substring(0,8);
    }
    public Date getBegin() {
        return begin;
    }
    public void setBegin(Date begin) {
        if (Lifecycle.closed.equals(lifecycle) || Lifecycle.written.equals(lifecycle)) Preconditions.checkState(false, "cannot set begin : build is "+lifecycle.toString());
        this.begin = begin;
    }
    public Date getEnd() {
        return end;
    }
    public void setEnd(Date end) {
        if (Lifecycle.closed.equals(lifecycle) || Lifecycle.written.equals(lifecycle)) Preconditions.checkState(false, "cannot set end : build is "+lifecycle.toString());
        this.end = end;
    }
    public Status getStatus() {
        return status;
    }
    public void setStatus(Status status) {
        if (Lifecycle.closed.equals(lifecycle) || Lifecycle.written.equals(lifecycle)) Preconditions.checkState(false, "cannot set status : build is "+lifecycle.toString());
        this.status = status;
    }
    @JsonIgnore
    public List<Event> getEventList() {
        // Returns a sorted snapshot, so events added afterwards do not appear in it.
        List<Event> list = new ArrayList<Event>(this.events.values());
        Collections.sort(list);
        return Collections.unmodifiableList(list);
    }
    public void setEventList(List<Event> eventList) {
        if (Lifecycle.closed.equals(lifecycle) || Lifecycle.written.equals(lifecycle)) Preconditions.checkState(false, "cannot set event list : build is "+lifecycle.toString());
        // Events are replayed through add(), which recomputes end and status, but begin is reset
        // only while the lifecycle is still inited, and property entries from earlier events are
        // not cleared.
        this.events.clear();
        for (Event event : eventList) add(event);
    }
    public void add(Event event) {
        if (Lifecycle.closed.equals(lifecycle) || Lifecycle.written.equals(lifecycle)) Preconditions.checkState(false, "cannot add event : build is "+lifecycle.toString());
        this.events.put(event.getKey(), event);

        // Begin and end follow insertion order, not timestamp order: adding an event at 10:05 and
        // then one at 10:00 leaves begin 10:05 and end 10:00.
        if (Lifecycle.inited.equals(lifecycle)) {
            this.begin = event.getTimestamp();
            lifecycle = Lifecycle.started;
        }
        this.end = event.getTimestamp();
        
        if (event.getKey() != null) {
            // The level's text wins when it names a Status; otherwise the value maps "true" to
            // success, "false" to danger, or an exact Status name, and anything else leaves the
            // status unchanged.
            if (event.getKey().equalsIgnoreCase("result")) {
                Status tmpStatus = null;
                if (event.getLevel() != null) {
                    // Use the level to override the value
                    try {tmpStatus = Status.valueOf(event.getLevel().toString()); } catch (Exception e) {}
                }
                if (tmpStatus != null) {
                    this.status = tmpStatus;
                } else {
                    if (event.getValue() != null) {
                        if (event.getValue().equalsIgnoreCase("true"))
                            this.status = Status.success;
                        else if (event.getValue().equalsIgnoreCase("false"))
                            this.status = Status.danger;
                        else try {this.status = Status.valueOf(event.getValue()); } catch (Exception e) {}
                    }
                }
            }
            
            // Only levelled events are recorded, under the event key with the level's character
            // appended, so a later event with the same key and level overwrites the earlier value.
            if (event.getLevel() != null) {
                String key = event.getKey();
                key += event.getLevel().character();
                this.propertyMap.put(key, event.getValue());
            }
        }
    }

    public String getFirst(String key) {
        // For an unknown key the multimap returns an empty list, so the loop does not run and null
        // is returned; a first event whose value is null gives the same result.
        List<Event> list = this.events.get(key);
        if (list != null) {
            for (Event event : list) {
                return event.getValue();
            }
        }
        return null;
    }
    
    public Map<String,String> getPropertyMap() {
        return this.unmodifiablePropertyMap;
    }
    
    /**
     * Replaces the contents instead of the map itself, so unmodifiablePropertyMap keeps pointing
     * at the live data.
     */
    private void privateSetPropertyMap(Map<String,String> propertyMap) {
        if (Lifecycle.closed.equals(lifecycle) || Lifecycle.written.equals(lifecycle)) Preconditions.checkState(false, "cannot set property map : build is "+lifecycle.toString());
        this.propertyMap.clear();
        this.propertyMap.putAll(propertyMap);
    }
    public void setPropertyMap(Map<String,String> propertyMap) {
        this.privateSetPropertyMap(propertyMap);
    }
    
    public void addProperty(String key, String value) {
        if (Lifecycle.closed.equals(lifecycle) || Lifecycle.written.equals(lifecycle)) Preconditions.checkState(false, "cannot add property : build is "+lifecycle.toString());
        this.propertyMap.put(key, value);
    }
    
    
    /**
     * Releases nothing; it only moves the lifecycle so that further mutation is rejected, and
     * calling it after a write returns the lifecycle from written to closed.
     */
    @Override
    public void close() throws IOException {
        lifecycle = Lifecycle.closed;
    }
    
    /**
     * After this isReadonly returns true and all mutators throw.
     */
    public void tellEverybodyThatIHaveBeenWritten() {
        lifecycle = Lifecycle.written;
    }
    
    @Override
    public int hashCode() {
        return id.hashCode();
    }
    
    /**
     * Only the id is compared, so two builds with the same id are equal whatever their events or
     * times.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Build other = (Build) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int compareTo(Build o) {
        // A null begin, or a null argument, sorts before any non-null begin; two nulls compare as
        // equal.
        if (this.begin == null) {
            return o == null || o.begin == null ? 0 : -1;
        } else {
            return o == null || o.begin == null ? 1 : begin.compareTo(o.begin);
        }
    }

}
