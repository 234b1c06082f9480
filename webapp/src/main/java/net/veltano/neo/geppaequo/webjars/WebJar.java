/*
 * Turns a short webjar asset path into a public "/webjars/..." URL by looking up its full
 * classpath location in one static index, then caches each result per requested path in a
 * synchronized map.
 */
package net.veltano.neo.geppaequo.webjars;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.webjars.WebJarAssetLocator;

public class WebJar {

	// index every webjar asset except those under vendor or extras directories
	final static WebJarAssetLocator locator = new WebJarAssetLocator(
														WebJarAssetLocator.getFullPathIndex(
															Pattern.compile("^(?!.*(vendor|extras)).*$"), 
															new ClassLoader[]{
																WebJarAssetLocator.class.getClassLoader()
															}));

	final static Map<String, String> pathCache = Collections.synchronizedMap(new HashMap<String, String>(40)); 
	
    public static String locate(String path) {
        String ret = pathCache.get(path);
        if ( ret == null ) {
        	// Removes the "META-INF/resources/webjars" prefix and its following slash, so
        	// "META-INF/resources/webjars/lib/a.js" becomes "/webjars/lib/a.js".
        	ret = new StringBuilder("/webjars/").append(
        				locator.getFullPath(path).substring("META-INF/resources/webjars".length() + 1)
				  ).toString();
        	pathCache.put(path, ret);
        }
        return ret; 
    }

}
