/*
 * Accumulates numeric samples under one name. It keeps the sample count, the running sum, the
 * latest sample and the time of the latest add, and Jackson serializes all of them. The mean and
 * the estimate are computed from those fields on every read and are never stored; unknown fields
 * are skipped on read, so the derived estimate written out does not break loading.
 */
package net.veltano.neo.garance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.util.concurrent.AtomicDouble;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Series {
	
	@JsonProperty
	public final String name;
	@JsonProperty
	private AtomicLong n;
	@JsonProperty
	private AtomicDouble last;
	@JsonProperty
	private AtomicDouble sum;
	@JsonProperty
	private Instant lastUpdate;

	public Series(String name) {
		this(name, 0l, null, 0d);
	}
	
	/**
	 * n and sum are unboxed, so a null for either throws NullPointerException; last may be null
	 * when a series has no sample yet.
	 */
	@JsonCreator
	public Series(@JsonProperty("name") String name, @JsonProperty("n") Long n, @JsonProperty("last") Double last, @JsonProperty("sum") Double sum) {
		this.name = name;
		this.n     = new AtomicLong(n);
		this.last  = last == null ? null : new AtomicDouble(last);
		this.sum   = new AtomicDouble(sum);
	}
	
	public void add(Double sample) {
		
		if(last == null) {
			last = new AtomicDouble(sample);
		}
		else {
			last.set(sample);
		}
		n.incrementAndGet();
		sum.addAndGet(sample);
		lastUpdate = Instant.now();
	}
	
	
	@JsonProperty
	public long getMean() {
		if(n.longValue() == 0) {
			return 0;
		}
		return Math.round(sum.doubleValue()/n.longValue());
	}
	
	@JsonIgnore
	private void setMean(long mean) {
		
	}
	
	/**
	 * Returns the larger of the rounded mean and the truncated last sample. Samples 10, 20, 40
	 * give a mean of round(70/3)=23 and an estimate of 40, while samples 40, 20 give a mean of 30
	 * and an estimate of 30.
	 */
	@JsonProperty
	public long getEstimate() {
		if(n.longValue() == 0) {
			return 0;
		}
		if(last == null) {
			return getMean();
		}
		else {
			return Math.max(getMean(),last.longValue());
		}
	}
	
	public Instant getLastUpdate() {
		return lastUpdate;
	}

}
