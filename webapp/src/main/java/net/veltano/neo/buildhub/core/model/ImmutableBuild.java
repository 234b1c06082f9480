/*
 * A Build whose values are set only through the superclass constructor; isReadonly reports true,
 * and each setter or adder shown here throws UnsupportedOperationException instead of changing
 * state.
 */
package net.veltano.neo.buildhub.core.model;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ImmutableBuild extends Build {

	/**
	 * All values must be given here, because the mutators below refuse changes after construction.
	 */
	public ImmutableBuild(UUID id, Map<String, String> propertyMap, Date begin, Date end, Status status) {
		super(id, propertyMap, begin, end, status);
	}

	@Override
	public boolean isReadonly() {
		return true;
	}
	@Override
	public void setBegin(Date begin) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setEnd(Date end) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setStatus(Status status) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setEventList(List<Event> buildLogEventList) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Adding a single event also throws, just as replacing the whole list through setEventList
	 * does.
	 */
	public void addEvent(Event event) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setPropertyMap(Map<String, String> propertyMap) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addProperty(String key, String value) {
		throw new UnsupportedOperationException();
	}

}
