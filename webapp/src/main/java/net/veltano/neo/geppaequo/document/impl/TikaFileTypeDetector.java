/*
 * Detects a file's MIME type with Apache Tika for the NIO FileTypeDetector service; the Path
 * overload opens the file and hands the stream to the InputStream overload.
 */
package net.veltano.neo.geppaequo.document.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.spi.FileTypeDetector;

import org.apache.tika.Tika;

final class TikaFileTypeDetector extends FileTypeDetector {
    private final Tika tika = new Tika();

    @Override
    public String probeContentType(Path path) throws IOException {
        // Try-with-resources closes the file once detection returns or throws.
        try (InputStream is = new FileInputStream(path.toFile())) {
            return probeContentType(is);
        }
    }

    public String probeContentType(InputStream inputStream) throws IOException {
        return tika.detect(inputStream);
    }
}
