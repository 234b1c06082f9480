/*
 * Contract for a named set of sample series that is changed in memory, persisted and purged; each
 * mutator returns the set for chaining.
 */
package net.veltano.neo.garance;

import java.io.Writer;

public interface SeriesSet {
	
	SeriesSet put(String seriesName, double sample);
	
	SeriesSet remove(String seriesName);

	Series get(String seriesName);

	SeriesSet serialize();
	
	SeriesSet deserialize();

	SeriesSet write(Writer w);
	
	SeriesSet purgeNotUpdatedSinceDays(Integer days);
	
}
