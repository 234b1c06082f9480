package net.veltano.neo.geppaequo.servlet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.webjars.WebJarAssetLocator;

/**
 * A utility to find the correct path of WebJar assets 
 */
public class WebJar {
	static final WebJarAssetLocator LOCATOR = new WebJarAssetLocator();
	static final int META_INF_RESOUCE_PATH_LENGTH = "META-INF/resources/".length();
	
	static final Map<String, String> pathCache = Collections.synchronizedMap(new HashMap<String, String>(20));
	
	/**
	 * Locate a path based on a regular requests path.
	 * This class works with the jar dependency org.webjars:webjars-locator.
	 * 
	 * <br><br>usage <pre><code>
	 * import static ...WebJar.locate; 
	 *   
	 * locate("angularjs/angular.min.js");
	 * locate("open-iconic/sprite/open-iconic.min.css"); 
	 * locate("open-iconic/sprite/open-iconic.min.svg");
	 * 
	 * </code></pre>
	 */
	public static String locate(final String path) {
		String ret = pathCache.get(path);
		if (ret == null) {
			ret = "/" + LOCATOR.getFullPath(path).substring(META_INF_RESOUCE_PATH_LENGTH);
			pathCache.put(path, ret);
		}
		return ret;
	}
	
    public static void main(String[] args) {
    }
}
