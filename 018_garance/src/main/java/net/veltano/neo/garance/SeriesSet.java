package net.veltano.neo.garance;

import java.io.Writer;

/**
 * Mutators return this set so calls can be chained.
 */
public interface SeriesSet {
	
	SeriesSet put(String series, double value);
	
	SeriesSet remove(String series);

	Series get(String series);

	SeriesSet serialize();
	
	SeriesSet deserialize();

	SeriesSet write(Writer w);
	
	SeriesSet purgeNotUpdatedSinceDays(Integer days);
	
}
