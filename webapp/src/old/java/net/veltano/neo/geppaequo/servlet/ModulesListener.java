/*
 * At web-app startup, scans the modules folder for subdirectories, and lists the .jsp and .html
 * pages inside each one except the excluded names. It also lists the pages in the wizardry folder.
 * Each list is sorted by file and stored as a servlet-context attribute, where pages can read it
 * for the life of the context. The modules attribute holds Module entries, each with its own page
 * list, and files are split into base name and extension by NameAndExtension. Shutdown removes
 * both attributes.
 */
package net.veltano.neo.geppaequo.servlet;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener("modulesListener")
public final class ModulesListener implements ServletContextListener {

	private static final Logger log = LoggerFactory.getLogger(ModulesListener.class);
	public static final String MODULES = "modules";
	public static final String WIZARDRY = "wizardry";
	public static final String MODULES_ATTRIBUTE = "geppaequo_modules";
	public static final String WIZARDRY_ATTRIBUTE = "geppaequo_wizardry";

	
	/**
	 * Entries may be written in any order here because the static block sorts them once at class
	 * load, as binarySearch requires.
	 */
	public static final String[] exclusions = { 
		"index.jsp" , "index.html", 
		"header.jsp" , "header.html", 
		"footer.jsp" , "footer.html",
		"HBarTemplate.html" 
	};

	static {
		Arrays.sort(exclusions);
	}

	static boolean isExcluded(String s) {
		// binarySearch returns a non-negative index only on an exact, case-sensitive match, so
		// "index.jsp" is excluded but "Index.jsp" is not.
		int found = Arrays.binarySearch(exclusions, s);
		return (0 <= found);
	}

	private static List<NameAndExtension> getList(ServletContext servletContext, String whereFrom, FilenameFilter filter) {
		// getRealPath gives null when the container cannot map the path to the file system, and
		// that case becomes an empty list rather than an error.
		String realPath = servletContext.getRealPath(whereFrom);
		if (realPath == null) {
			return Collections.emptyList();
		}
		File directory = new File(realPath);

		// listFiles returns null when the path is not a readable directory, which is also mapped
		// to an empty list.
		File[] files = directory.listFiles(filter);
		if (files == null) {
			return Collections.emptyList();
		}
		// Files compare by their path names, so entries come out in lexicographic name order, with
		// case handling depending on the platform.
		Arrays.sort(files); // sort all files

		List<NameAndExtension> list = new ArrayList<>(files.length);
		for (File file : files) {
			list.add(new NameAndExtension(file));
		}

		return list;
	}

	public static class NameAndExtension {

		public final String name;
		public final String extension;

		public NameAndExtension(File file) {
			String filename = file.getName();

			// Splits at the last dot, so "page.min.jsp" gives name "page.min" and extension ".jsp"
			// with its dot, while ".jsp" alone gives an empty name.
			int dot = filename.lastIndexOf('.');
			if (dot != -1) { // found a '.'
				name = filename.substring(0, dot);
				extension = filename.substring(dot);
			} else { // empty or no dot
				name = filename;
				extension = "";
			}
		}

		public String getName() {
			return name;
		}

		public String getExtension() {
			return extension;
		}
	}

	public static class Module {
		public final String name;
		public final List<NameAndExtension> subs;

		public Module(String name, List<NameAndExtension> subs) {
			this.name = name;
			this.subs = subs;
		}

		public String getName() {
			return name;
		}

		public List<NameAndExtension> getSubs() {
			return subs;
		}

		public String toString() {
			return name;
		}
	}

	public void contextInitialized(ServletContextEvent servletContextEvent) {
		ServletContext servletContext = servletContextEvent.getServletContext();

		// Only subdirectories of /modules count as modules, and their directory names become the
		// Module names.
		List<NameAndExtension> modules = getList(servletContext, "/" + MODULES, new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return new File(dir, name).isDirectory();
			}

		});

		List<Module> moduleList = new ArrayList<Module>(modules.size());

		for (NameAndExtension module : modules) {

			List<NameAndExtension> subs = getList(servletContext, "/" + MODULES + "/" + module.name, new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					// The suffix checks are case-sensitive, so a page named "A.JSP" is skipped.
					return !isExcluded(name) && ( name.endsWith(".jsp") || name.endsWith(".html") );
				}

			});

			moduleList.add(new Module(module.name, subs));

		}

		servletContext.setAttribute(MODULES_ATTRIBUTE, moduleList);
		log.debug("{} = {}", MODULES_ATTRIBUTE, moduleList);

		
		
		
		List<NameAndExtension> wizardries = getList(servletContext, "/" + WIZARDRY, new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// Unlike module pages, wizardry pages are not checked against the exclusion list,
				// so an index.jsp there is listed.
				return ( name.endsWith(".jsp") || name.endsWith(".html") );
			}

		});
		
		servletContext.setAttribute(WIZARDRY_ATTRIBUTE, wizardries);
		log.debug("{} = {}", WIZARDRY_ATTRIBUTE, wizardries);
	}

	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		ServletContext servletContext = servletContextEvent.getServletContext();
		servletContext.removeAttribute(MODULES_ATTRIBUTE);
		servletContext.removeAttribute(WIZARDRY_ATTRIBUTE);
	}
}
