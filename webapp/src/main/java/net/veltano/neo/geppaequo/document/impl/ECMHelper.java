/*
 * Package-private contract shared by the two document backends, the ECM one built by
 * ECMHelperFactory and the file system one; DocumentHelperImpl calls exactly one of them per
 * operation.
 */
package net.veltano.neo.geppaequo.document.impl;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.veltano.neo.serioulizer.Serioulizer;

/* package */
interface ECMHelper extends Closeable{

    void createOrUpdateDocument(Path path, Serioulizer.Stream stream	       	) throws IOException;
    Serioulizer.Stream getDocumentStream	  (Path path                                    ) throws IOException;
    void deleteDocuments	      (Path path                                    ) throws IOException;
    List<Path>        listDocuments           (Path path		                ) throws IOException;

    /**
     * The file system implementation throws UnsupportedOperationException here, so search works
     * only with an ECM service.
     */
    List<Path>        findDocuments           (Map<String, List<String>> keyValuePairs		        ) throws IOException;

	void        updateProperties   (Path path, Map<String, String> map 	        ) throws IOException;

	Map<String, String>
                readProperties  (Path path                                    ) throws IOException;




}
