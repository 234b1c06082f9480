/*
 * Holds every series in a concurrent map keyed by name and mirrors that map to a YAML document at
 * the configured path. The constructor loads the document, or creates it from the empty map when
 * it is missing, then drops series idle for more than 30 days. put, remove and purge only change
 * memory, so serialize must follow them to persist the change. deserialize replaces the map with
 * the stored contents, and document reads and writes share one lock in the inner serializer.
 */
package net.veltano.neo.garance;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Singleton;

import net.veltano.neo.garance.config.GaranceConfig;
import net.veltano.neo.geppaequo.config.ConfigRegistry;
import net.veltano.neo.geppaequo.document.impl.DocumentHelperFactory;
import net.veltano.neo.serioulizer.Serioulizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class SeriesSetImpl implements SeriesSet {

	private static final Logger log = LoggerFactory.getLogger(SeriesSet.class);

	private final SeriesSetSerializer  serializer;
	private final Map<String, Series>  map;
	
	/**
	 * The map must be assigned before serializer.read runs, because read fills it and, when the
	 * document is missing, writes it out.
	 */
	public SeriesSetImpl() {
		try {
			this.map        = new ConcurrentHashMap<String, Series>();
			this.serializer = new SeriesSetSerializer();
			serializer.read();
			this.purgeNotUpdatedSinceDays(30);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public synchronized SeriesSet put(String seriesName, double sample) {
		Series series = map.get(seriesName);
		if(series == null) {
			series = new Series(seriesName);
			map.put(seriesName, series);
		}
		series.add(sample);
		return this;
	}
	
	@Override
	public SeriesSet purgeNotUpdatedSinceDays(Integer days) {
		// Series without a lastUpdate are kept. A null days counts as 0, which removes every
		// series updated before now; with days 30, a series last updated 31 days ago is removed.
		map.entrySet().removeIf(e -> 
		e.getValue().getLastUpdate()!=null && 
		Instant.now().minus(days == null ? 0 : days.intValue(),ChronoUnit.DAYS).isAfter(e.getValue().getLastUpdate())
		);
		return this;
	}
	
	
	@Override
	public SeriesSet remove(String seriesName) {
		map.remove(seriesName);
		return this;
	}

	@Override
	public Series get(String seriesName) {
		return map.get(seriesName);
	}

	@Override
	public SeriesSet serialize() {
		try {
			serializer.write();
			log.debug("GARANCE just serialized this map: {}", map);
			return this;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public SeriesSet deserialize() {
		try {
			serializer.read();
			return this;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public SeriesSet write(Writer w) {
		try {
			serializer.write(w);
			return this;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * reads and writes the Series as a YAML file
	 */
	private class SeriesSetSerializer {

		private final Lock       lockOnIO;
		private final Path       path;
		private final ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

		public SeriesSetSerializer() throws IOException {
			mapper.registerModule(new JavaTimeModule());
			lockOnIO = new ReentrantLock();
			// The path is resolved once here, so a later change to the configured path does not
			// affect this instance.
			path = Paths.get(ConfigRegistry.CONFIG_REGISTRY.getConfig(GaranceConfig.class).getPath());
			// Null fields such as a missing last or lastUpdate are omitted from the output, and
			// the Series creator accepts their absence on read.
			mapper.enable(SerializationFeature.INDENT_OUTPUT);
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		}
		
		private void write() throws IOException {
			lockOnIO.lock();
			try {
				
				// Written as a YAML list of Series, which read parses back and keys by name.
				byte[] bytes = mapper.writeValueAsBytes(map.values()); //serialize the Series to a byte[] in YAML
				DocumentHelperFactory.DOCUMENTHELPERFACTORY.getDocumentHelper().write(path, Serioulizer.createStream(bytes, "text/vnd.yaml"));			
	        
			}
			finally {
				lockOnIO.unlock();
			}
		}
		
		/**
		 * Writes to the caller's writer without taking lockOnIO and without touching the stored
		 * document.
		 */
		private void write(Writer w) throws IOException {
			mapper.writeValue(w, map.values());
		}

		/**
		 * retrieves Series details from a YAML file, creating the file if it is missing
		 */
		private void read() throws IOException {
			lockOnIO.lock();
			// Set once the stream is non-null, so any failure after that point is rethrown by the
			// catch rather than treated as a missing document.
			boolean opened = false;
			try {
				try (InputStream inputStream = DocumentHelperFactory.DOCUMENTHELPERFACTORY.getDocumentHelper().getInputStream(path)) {
					// A missing document (null here, an IOException from the Document Service) is
					// created through the catch below.
					if(inputStream == null) {
						throw new IOException();
					}
					opened = true;
					List<Series> list = mapper.readValue(inputStream, new TypeReference<List<Series>>(){});
					// Clearing first makes the document replace the map; if two entries share a
					// name, the one listed last wins.
					map.clear();
					for(Series series : list) {
						map.put(series.name, series);
					}
				}
				catch (Exception e) {
					// A document that exists but fails to read or parse is left as it is.
					if(opened || !(e instanceof IOException)) {
						throw e;
					}
					// A missing document is written with the current map, empty at startup.
					log.warn("ignored exception [{}], creating the file [{}]", e.getMessage(), path.toString());
					byte[] bytes = mapper.writeValueAsBytes(map.values()); //serialize the Series to a byte[] in YAML
					DocumentHelperFactory.DOCUMENTHELPERFACTORY.getDocumentHelper().write(path, Serioulizer.createStream(bytes, "text/vnd.yaml"));			
				}
			}
			finally {
				lockOnIO.unlock();
			}
		}
	}
}
