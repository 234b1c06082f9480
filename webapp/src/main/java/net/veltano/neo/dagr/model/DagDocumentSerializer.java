/*
 * Writes a Dag as JSON bytes through the document helper and reads it back from a path, recording
 * that path on the loaded Dag.
 */
package net.veltano.neo.dagr.model;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import net.veltano.neo.geppaequo.document.impl.DocumentHelperFactory;
import net.veltano.neo.serioulizer.Serioulizer;

public final class DagDocumentSerializer extends DagAbstractSerializer {

    public void write(Path path, Dag dag) throws IOException {
        byte[] bytes = objectMapper.writeValueAsBytes(dag);
        // The JSON bytes are wrapped in a stream tagged application/json before the helper writes
        // them to the path.
        DocumentHelperFactory.DOCUMENTHELPERFACTORY.getDocumentHelper().write(path, Serioulizer.createStream(bytes, "application/json"));
    }

    public Dag read(Path path) throws IOException {
        try (
            InputStream inputStream = DocumentHelperFactory.DOCUMENTHELPERFACTORY.getDocumentHelper().getInputStream(path );
        ) {
            // A null stream from the helper is raised as a missing file instead of being passed
            // on.
            if (inputStream == null) {
                throw new FileNotFoundException(path.toString());
            }
            Dag dag = read(inputStream);
            // The stream overload gets no path, so the source is set here.
            dag.setSource(path.toString());
            return dag;
        }
    }

}
