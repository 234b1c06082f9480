/*
 * Converts lists of Parole objects to and from indented JSON, using one Jackson ObjectMapper that
 * the constructor configures. The stream and reader/writer overloads call the mapper directly. The
 * Path overloads go through the document helper from DocumentHelperFactory. Writing to a path
 * hands the JSON bytes over as an application/json stream, and reading from a path fetches an
 * input stream and parses it with the same mapper.
 */
package net.veltano.neo.parole.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.List;

import net.veltano.neo.geppaequo.document.impl.DocumentHelperFactory;
import net.veltano.neo.serioulizer.Serioulizer;

public class ParolesSerializer {

    protected final ObjectMapper objectMapper = new ObjectMapper();

    public ParolesSerializer() {
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Unknown JSON properties are skipped rather than failing the read, so input carrying
        // extra fields still parses.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Properties whose value is null are left out of the output entirely.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Dates are written as text instead of numeric timestamps, and the Joda module registered
        // next lets Joda date types be read and written.
        objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        objectMapper.registerModule(new JodaModule());
	}

    public void write(final OutputStream outputStream, final List<Parole> paroles) throws IOException {
    	objectMapper.writeValue(outputStream, paroles);
    }

    public void write(final Writer writer, final List<Parole> paroles) throws IOException {
    	objectMapper.writeValue(writer, paroles);
    }

    public List<Parole> read(final InputStream inputStream) throws IOException  {
    	// The anonymous TypeReference keeps the generic element type, so Jackson builds Parole
    	// objects rather than plain maps.
    	return objectMapper.readValue(inputStream, new TypeReference<List<Parole>>(){});
	}

    public List<Parole> read(final Reader reader) throws IOException {
    	return objectMapper.readValue(reader, new TypeReference<List<Parole>>(){});
	}

	public void write(Path path, final List<Parole> paroles) throws IOException {
		// The whole list is serialized into memory first, because Serioulizer.createStream
		// takes a complete byte array tagged as JSON.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		write(baos, paroles);
		byte[] byteArray = baos.toByteArray();
		DocumentHelperFactory.DOCUMENTHELPERFACTORY.getDocumentHelper().write(path, Serioulizer.createStream(byteArray, "application/json"));
	}
	
	public List<Parole> read(Path path) throws IOException {
		final InputStream inputStream = DocumentHelperFactory.DOCUMENTHELPERFACTORY.getDocumentHelper().getInputStream(path);
		// A null stream from the helper is reported as FileNotFoundException carrying the path
		// text.
		if (inputStream == null) {
			throw new FileNotFoundException(path.toString());
		}
		return read(inputStream);
	}
}
