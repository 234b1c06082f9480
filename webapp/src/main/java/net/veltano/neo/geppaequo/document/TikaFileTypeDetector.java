/*
 * Detects a file's content type with Apache Tika by content rather than by name, through the
 * standard FileTypeDetector hook, and also offers the same check for an already open stream.
 */
package net.veltano.neo.geppaequo.document;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.spi.FileTypeDetector;

import org.apache.tika.Tika;

class TikaFileTypeDetector
extends FileTypeDetector
{
	private final Tika tika = new Tika();

	@Override
	public String probeContentType(Path path) throws IOException {
		// The stream is opened only for detection and closed by try-with-resources before the type
		// is returned.
		try (InputStream inputStream = new FileInputStream(path.toFile())) {
			return probeContentType(inputStream);
		}
	}

	public String probeContentType(InputStream inputStream) throws IOException {
		return tika.detect(inputStream);
	}
}
