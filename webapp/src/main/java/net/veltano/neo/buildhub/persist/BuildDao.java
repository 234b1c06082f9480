package net.veltano.neo.buildhub.persist;

import java.io.IOException;
import java.util.List;

import net.veltano.neo.buildhub.persist.model.Build;

public interface BuildDao {

	/**
	 * Returns every stored build, in no particular order.
	 */
	List<Build> readAll() throws IOException;

	// returns true if build with given buildId exists in the db
	boolean exists(String buildId) throws IOException;

	// persists a new build
	Build write(Build build) throws IOException;
}
