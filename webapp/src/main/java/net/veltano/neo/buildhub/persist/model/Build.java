/*
 * JPA entity for one recorded build, mapped field by field to the columns of the BUILD table, and
 * also the element type of the build history list.
 */
package net.veltano.neo.buildhub.persist.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "BUILD")
public class Build {

	@Id
	@Column(name = "ID", length = 36)
	private String id;

	@Column(name = "GAV", length = 175)
	private String gav;

	@Column(name = "GOALS", length = 1024)
	private String goals;

	@Column(name = "HOST", length = 80)
	private String host;

	@Column(name = "DURATION")
	private long duration;

	/**
	 * Both start and end keep the date and the time of day through the TIMESTAMP mapping.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "START_TIME")
	private Date start;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "END_TIME")
	private Date end;

	@Column(name = "STATUS", length = 50)
	private String status;

	/**
	 * Stored as a plain integer next to the timestamps; nothing in this class derives it from
	 * start.
	 */
	@Column(name = "CALENDAR_WEEK")
	private int week;

	public Build() {
	}

	public String getId() {
		return id;
	}

	public void setBuildId(String buildId) {
		this.id = buildId;
	}

	public String getGav() {
		return gav;
	}

	public void setGav(String gav) {
		this.gav = gav;
	}
	
	public String getGoals() {
		return goals;
	}

	public void setGoals(String goals) {
		this.goals = goals;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int calendarWeek) {
		this.week = calendarWeek;
	}
}
