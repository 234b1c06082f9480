/*
 * Declares the document operations the application uses on top of the Serioulizer contract, with
 * small defaults built from them. Implementations supply relativize, find and the property
 * methods. getInputStream and getDocumentPaths only chain to getStream and list, and hasECM
 * answers no backend by default.
 */
package net.veltano.neo.geppaequo.document;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.veltano.neo.serioulizer.Serioulizer;

public interface DocumentHelper extends Serioulizer {
	  
    /**
     * A null list gives an empty list; otherwise the result is a Guava view that calls toString on
     * each path when read, not a copy.
     */
    static List<String> paths2strings(List<Path>    paths) {
    		if(paths == null){
    			return Collections.emptyList();
    		}
	    return Lists.transform(paths, p->{return p.toString();});
    }

    Path          relativize(Path path                                  ) throws IOException;

    List<String>  find      (Map<String, List<String>> keyValuePairs    ) throws IOException;
	
    Map<String, String>
    			  readProperties  (Path path)                          throws IOException ;
	void          updateProperties(Path path, Map<String, String> map) throws IOException;
	
	default
    InputStream   getInputStream   (Path path)                          throws IOException {
        Stream stream = getStream(path);
        
        if (stream == null) {
            return null;
        }
        
        return stream.getInputStream();
    }
	
	default
	List<String>  getDocumentPaths(Path path)                           throws IOException {
       return paths2strings( list(path) );
    }
	
	default
	boolean       hasECM()                                                              {return false;}
	
	

}
