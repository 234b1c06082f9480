/*
 * Implements DocumentHelper by sending every call to one of two backends, chosen again on each
 * call by hasECM. The ECM helper from ECMHelperFactory is used when a service was found in JNDI;
 * otherwise the file system helper under the temp directory is used. Most calls pass arguments and
 * results straight through; find and relativize also shape them.
 */
package net.veltano.neo.geppaequo.document.impl;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.veltano.neo.geppaequo.document.DocumentHelper;
import net.veltano.neo.serioulizer.Serioulizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* package */
class DocumentHelperImpl implements DocumentHelper, Serioulizer {
    static final Logger log = LoggerFactory.getLogger(DocumentHelperImpl.class);



    @Override
    public Path relativize(Path path) throws IOException {
        // With ECM, paths are made relative to the root, so /a/b becomes a/b; the file system
        // helper instead relativizes against its temp directory.
        if (hasECM()) {
        		return Paths.get("/").relativize(path);
        } else {
            return ECMHelperFileSystemImpl.INSTANCE.relativize(path);
        }
    }



    @Override
    public List<Path> list(Path path) throws IOException {
        List<Path> paths = null;
        if (hasECM()) {
            paths = getECM().listDocuments(path);
        } else {
            paths = ECMHelperFileSystemImpl.INSTANCE.listDocuments(path);
        }
        
        return paths;
    }
    
    @Override
    public List<String> find(Map<String, List<String>> keyValuePairs) throws IOException {
    		// A null or empty query returns before dispatch, so the file system backend, whose
    		// findDocuments throws UnsupportedOperationException, is not reached for it.
    		if((keyValuePairs == null) || (keyValuePairs.size() == 0)){
    			return Collections.emptyList();
    		}
        List<Path> paths = null;
        if (hasECM()) {
            paths = getECM().findDocuments(keyValuePairs);
        } else {
            paths = ECMHelperFileSystemImpl.INSTANCE.findDocuments(keyValuePairs);
        }
        return DocumentHelper.paths2strings(paths);
    }



	@Override
	public void updateProperties(Path path, Map<String, String> map) throws IOException {
        if (hasECM()) {
            getECM().updateProperties(path, map);
        } else {
            ECMHelperFileSystemImpl.INSTANCE.updateProperties(path, map);
        }
	}



	@Override
	public Map<String, String> readProperties(Path path) throws IOException {
        if(hasECM()){
            return getECM().readProperties(path);
        } else {
            return ECMHelperFileSystemImpl.INSTANCE.readProperties(path);
        }
	}



    public void write(Path path, Stream stream) throws IOException {
        if (hasECM()) {
            getECM().createOrUpdateDocument(path, stream);
        } else {
            ECMHelperFileSystemImpl.INSTANCE.createOrUpdateDocument(path, stream);
        }
    }    



    /**
     * Either backend may return null; the file system one does so when neither a stored file nor a
     * classpath resource exists, and getInputStream passes that null on.
     */
    @Override
    public Stream getStream(Path path) throws IOException {
        Stream stream = null;
        if (hasECM()) {
        		stream = getECM().getDocumentStream(path);
        } else {
            stream = ECMHelperFileSystemImpl.INSTANCE.getDocumentStream(path);
        }
        
        return stream;
    }



    public void delete(Path path) throws IOException {
        if (hasECM()) {
            getECM().deleteDocuments(path);
        } else {
            ECMHelperFileSystemImpl.INSTANCE.deleteDocuments(path);
        }
    }
    
    /**
     * Called only after hasECM returned true, which has already run the JNDI lookup whose result
     * getEcmHelper builds on.
     */
    private ECMHelper getECM() {
        return ECMHelperFactory.ECMHELPERFACTORY.getEcmHelper();
    }


    @Override
    public boolean hasECM() {
        // The first call does the JNDI lookup; later calls reuse its cached result, so a missing
        // service is not looked up again.
        if (ECMHelperFactory.ECMHELPERFACTORY.getEcmService() != null) {
            return true;
        }

        return false;
    }
    
    
}
