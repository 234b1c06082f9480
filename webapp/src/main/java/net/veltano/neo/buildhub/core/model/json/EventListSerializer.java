/*
 * Converts a list of Event objects to and from JSON using one Jackson ObjectMapper, which is
 * configured in the constructor and shared by write and read.
 */
package net.veltano.neo.buildhub.core.model.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.veltano.neo.buildhub.core.model.Event;

public final class EventListSerializer {

	final ObjectMapper objectMapper;

	public EventListSerializer() {
		objectMapper = new ObjectMapper();
		// Output is indented for readability, and null properties are left out of the JSON instead
		// of being written as null.
		objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}
	
	public void write(OutputStream outputStream, List<Event> events) throws IOException {
		objectMapper.writeValue(outputStream, events);
	}

	public List<Event> read(InputStream inputStream) throws IOException {
		// The anonymous TypeReference keeps the List<Event> element type at runtime, so Jackson
		// builds Event objects rather than generic maps.
		return objectMapper.readValue(inputStream, new TypeReference<List<Event>>() {});
	}

}
