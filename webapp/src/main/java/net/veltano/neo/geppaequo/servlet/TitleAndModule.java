package net.veltano.neo.geppaequo.servlet;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;

import net.veltano.neo.geppaequo.config.ConfigRegistry;
import net.veltano.neo.geppaequo.config.geppaequo.GeppaequoConfig;

/**
 * This class calculates the title of the web page depending on the path of the servlet being invoked
 * This class also calculates the module of the servlet being invoked. 
 */
public class TitleAndModule {

	public final static String GEPPAEQUO = "geppaequo"; 
	
	private final String theTitle;
	private final String theModule;
	
	private TitleAndModule(String module) {
		this(null, module);
	}
	
	/**
	 * A null or empty title falls back to the title from the configuration.
	 */
	private TitleAndModule(String title, String module) {
		if (title == null || title.length() == 0) {
			theTitle = ConfigRegistry.CONFIG_REGISTRY.getConfig(GeppaequoConfig.class).getTitle();
		}
		else {
			theTitle = title;
		}
		theModule = module;
	}
	
	/**
	 * Example with context "/app": "/modules/foo/bar.jsp" gives module "foo" and title "foo |
	 * bar". "/modules/foo/index.jsp" gives title "foo". "/wizardry/x.jsp" gives module "wizardry"
	 * and title "x". "/index.jsp" gives title "app". A non-null module argument overrides the
	 * module taken from the path.
	 */
	public static TitleAndModule fromRequest(String module, HttpServletRequest request) {
		
		// ContextPath: /contextPath
		// ServletPath: /servletPath/more
		// ServletFilename: filename.jsp
		// QueryString: (facultatif)
		//          <<< single param            >>>   <<< multi   param >>>
		// param1 = http://uri-host.example:8343/mon-application/laServlet?param1=valeur1
		// param1 = http://uri-host.example:8343/mon-application/laServlet?param1=valeur1&param2=valeur2
		
		
		// extract the module name from the servlet path
		final Path servletPath = Paths.get(request.getServletPath());		
		if (servletPath == null) {
			return new TitleAndModule(module);
		}
		
		final String context = getContext(request);
		String resolvedModule = null;
		
		// extract the module name from the servlet path
		String moduleFromPath = GEPPAEQUO;
		if (servletPath.getNameCount() > 0) {
			String first = servletPath.getName(0).toString();
			if (first.equals("modules")) {
				if (servletPath.getNameCount() > 1) {
					String second = servletPath.getName(1).toString();
					if (second.length() > 0) {
						moduleFromPath = second;
					}
				}
			} else if (first.equals("wizardry")) {
				moduleFromPath = "wizardry";
			}
		}

		if (moduleFromPath != null) {
			resolvedModule = moduleFromPath;
		}

		// extract the title from the Servlet path
		String title = null;
		
		final Path servletFilename = servletPath.getFileName(); 
		if ( servletFilename != null ) {
			String servletFilenameAsAString = servletFilename.toString();
			// The extension test ignores case, and the last 4 characters (".jsp") are cut. A
			// ".html" page yields no title, so the module or context is used instead.
			if ( servletFilenameAsAString != null && servletFilenameAsAString.toLowerCase().endsWith(".jsp")) {
				title = servletFilenameAsAString.substring(0,servletFilenameAsAString.length() - 4);
			}
		}

		
		// if the calculated title is null or empty OR if it calculated title is "index" ==> we inherit the title from the module OR the context name OR the server name
		if (title == null || title.length() == 0 || title.equals("index")) {
			if (resolvedModule != null && !resolvedModule.equals(GEPPAEQUO) && !resolvedModule.equals("wizardry") )  {
				title = resolvedModule;
			} 
			else {
				// "/" marks the root context, so the host name serves as the title.
				if ( context.equals("/") ) {
					title = request.getServerName();
				} 
				else {
					title = context;
				}
			}
		} 
		// if the calculated title is NOT null NOR empty and different than "index" ==> we prefix it with the module name, unless the module is the title itself, geppaequo or wizardry
		else {
			if (resolvedModule != null && !resolvedModule.equals(title) && !resolvedModule.equals(GEPPAEQUO) && !resolvedModule.equals("wizardry") ) {
				title = resolvedModule + " | " + title;
			}
		}

		return new TitleAndModule(title, (module!=null)?module:resolvedModule);
	}
	

	/**
	 * Returns the first context segment without its slash ("/app" gives "app"). The root context
	 * "" gives "/".
	 */
	private static String getContext(HttpServletRequest request) {
		final Path contextPath = Paths.get(request.getContextPath());
		if (contextPath != null && contextPath.getNameCount() > 0) {
			Path contextName = contextPath.getName(0);
			if (contextName != null) {
				String s = contextName.toString();
				if ( s != null && s.length() > 0) {
					return s;
				}
			}
		}
		return "/";
	}
	
	
	
	public String getTitle() {
		return theTitle;
	}

	public String getModule() {
		return theModule;
	}
	
	
	
}
