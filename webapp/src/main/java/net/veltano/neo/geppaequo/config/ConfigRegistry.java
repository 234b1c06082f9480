/*
 * Builds a single process-wide registry of configuration objects by scanning the classpath for
 * classes annotated with Config, creating one instance of each and indexing it both by its class
 * and by its metadata name. Creating the enum constant runs the scan immediately. Each instance is
 * stamped with a build time read from the manifest beside its class file, and with group, artifact
 * and version coordinates. Lookups then read the two maps, and registerConfig and unregisterConfig
 * keep both maps in step.
 */
package net.veltano.neo.geppaequo.config;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ConfigRegistry {
	CONFIG_REGISTRY;

	private final Logger log = LoggerFactory.getLogger(ConfigRegistry.class);

	/**
	 * Slash-joined resource path; nothing in this enum reads it.
	 */
	final String DEFAULT_PREFIX = "/META-INF"+"/"+"resources"+"/"+"wizardry";

	private final Map<Class<? extends AbstractConfig>, AbstractConfig> configsByClass;
	private final Map<String, AbstractConfig> configsByName;

	/**
	 * Package prefixes scanned by the no-argument scanConfigs.
	 */
	private final String[] packages;
	private final DateTimeFormatter dateTimeFormatter;

	private final String splitter = ".";


	/**
	 * Runs once, when the enum constant is first used, so the scan sees whatever classpath exists
	 * at that moment.
	 */
	private ConfigRegistry() {
		configsByClass = new HashMap<>();
		configsByName = new HashMap<>();

		// default package is the first three segments of this class's package
    	String DEFAULT_PACKAGE = Stream.of(ConfigRegistry.class.getPackage().getName().split("\\"+splitter)).limit(3).collect(Collectors.joining(splitter));
		// For this class's package, the scan root is net.veltano.neo.
		packages = new String[] { DEFAULT_PACKAGE };
		dateTimeFormatter = ISODateTimeFormat.dateTime();
		scanConfigs();
	}

	public void registerConfig(final AbstractConfig instance) {
		// Both maps are plain puts, so a later config with the same class or the same name
		// replaces the earlier entry under that key.
		configsByClass.put(instance.getClass(), instance);
		configsByName.put(instance.getMetadata().getName(), instance);
	}

	public void unregisterConfig(final Class<? extends AbstractConfig> clazz) {
		// The class must be registered: for an unknown class removed is null and the next line
		// throws a NullPointerException.
		AbstractConfig removed=configsByClass.remove(clazz);
		configsByName.remove(removed.getMetadata().getName());
	}

	public <T> T getConfig(Class<T> clazz) {
		// Lookup is by exact runtime class, so asking for a superclass returns null rather than a
		// subclass instance.
		return clazz.cast(configsByClass.get(clazz));
	}

	public AbstractConfig getConfig(String name) {
		return configsByName.get(name);
	}

	public Map<String,AbstractConfig> getConfigMap() {
		// A read-only live view, so later registrations show through it; getConfigs instead
		// returns a snapshot copy.
		return Collections.unmodifiableMap(configsByName);
	}

	public Set<AbstractConfig> getConfigs() {
		return Collections.unmodifiableSet(new HashSet<>(configsByClass.values()));
	}

	public Set<String> getConfigNames() {
		// TreeSet returns the names in natural string order.
		TreeSet<String> s = new TreeSet<>();
		for (AbstractConfig entry: configsByClass.values()) {
			s.add(entry.getMetadata().getName());
		}
		return Collections.unmodifiableSortedSet(s);
	}

	void clearConfigs() {
		configsByClass.clear();
		configsByName.clear();
	}

	void scanConfigs() {
		scanConfigs(packages);
	}

	private DateTime safeToDate(Object o) {
		// Null stays null; any other value must be ISO date-time text, otherwise parsing throws
		// and the scan below skips that class.
		return o == null ? null : dateTimeFormatter.parseDateTime(o.toString());
	}

	public void scanConfigs(String[] packages) {
		for (String prefix : packages) {
			// SubTypesScanner(true) leaves Object out of the scanned types; only .class inputs are
			// read.
			Reflections reflections = new Reflections( //
					new ConfigurationBuilder() //
					.setUrls(ClasspathHelper.forPackage(prefix)) //
					.setScanners(new SubTypesScanner(true), new TypeAnnotationsScanner()) //
					.filterInputsBy(new FilterBuilder().include(".*\\.class")));


			// find class annotated with @Config
			Set<Class<?>> classes = reflections.getTypesAnnotatedWith(Config.class);
			log.debug("Found {} classe(s) annotated with {} -> {}", classes.size(), Config.class.getName(), classes);

			// classes
			for (Class<?> clazz : classes) {

				// Classes returned by the scan with no Config annotation on getAnnotation are
				// skipped.
				Config configAnnotation=clazz.getAnnotation(Config.class);
				if (configAnnotation==null) {
					continue;
				}

				// Read before the filters, so abstract or non-public classes still have their
				// manifest opened.
				String buildTime = getBuildTimeFromManifestInSameJar(clazz);
				Package pkg = clazz.getPackage();
				String group = "net.veltano.neo";
				// Implementation title and version come from the package's manifest and may be
				// null.
				String artifact = pkg.getImplementationTitle();
				String version =  pkg.getImplementationVersion();

				// Config retrieved from current class
				String name=configAnnotation.name();

				// -- filter ---------------------------------------

				// skip abstract
				if (Modifier.isAbstract(clazz.getModifiers())) {
					log.debug("{} is abstract. ignored.", clazz.getName());
					continue;
				}

				// skip non public
				if (!Modifier.isPublic(clazz.getModifiers())) {
					log.debug("{} is not public. ignored.", clazz.getName());
					continue;
				}


				// --- create ----------------------------------------
				AbstractConfig config = null;
				try {
					// Needs a public no-argument constructor. A class that is not an
					// AbstractConfig fails the cast, and the catch below logs it and skips it.
					config = (AbstractConfig) clazz.newInstance();
					config.setBuildTime(safeToDate(buildTime));
					config.setGav(new AbstractConfig.GAV(group, artifact, version));
					registerConfig(config);
				}
				catch (Exception e) {
					log.error("instantiation of class {} failed with exception: {}", clazz, e);
					continue;
				}
				log.info("Config created [\"{}\" -> {} -> {}]", name, clazz, config);

			}

		}

	}

	/**
	 * Reads the Build-Time manifest attribute of the jar or exploded web application the class was loaded from.
	 */
	private String getBuildTimeFromManifestInSameJar(Class<?> clazz) {
		try {
			if (clazz==null) {
				return null;
			}

			// For example ConfigRegistry becomes
			// /net/veltano/neo/geppaequo/config/ConfigRegistry.class.
			String clazzStrRes = "/" + clazz.getName().replace('.', '/') + ".class";
			URL clazzURL = clazz.getResource(clazzStrRes);
			if (clazzURL==null) {
				return null;
			}

			String clazzURLStr = clazzURL.toString();


			if (clazzURLStr.startsWith("jar:")) { // jarred
				return getBuildTimeFromJarManifest(clazzURL);
			}

			else if (clazzURLStr.startsWith("file:")) { // exploded
				// For file:/srv/app/WEB-INF/classes/... the cut gives file:/srv/app/, so the
				// manifest is read from file:/srv/app/META-INF/MANIFEST.MF.
				int index = clazzURLStr.indexOf("WEB-INF");
				if (index==-1) {
					return null;
				}
				String webAppRootURL = clazzURLStr.substring(0, index);
				String manifestPathName = webAppRootURL + "META-INF/MANIFEST.MF";

				try (InputStream is = new URL(manifestPathName).openStream()) {
				    Manifest manifest = new Manifest(is);
				    Attributes attributes = manifest.getMainAttributes();
				    return attributes.getValue("Build-Time");
				}
			}


		} catch (IOException e) {
			log.error("ignored exception", e);
		}
		// Reached for URL schemes other than jar: and file:, and after a logged IOException.
		return null;

	}



	private String getBuildTimeFromJarManifest(URL clazzURL) throws IOException {
		try {
			JarURLConnection connection = (JarURLConnection) clazzURL.openConnection();
			// getManifest returns null for a jar without a manifest; the resulting
			// NullPointerException is caught below and turned into null.
			java.util.jar.Manifest manifest = connection.getManifest();
			java.util.jar.Attributes attributes = manifest.getMainAttributes();
            return attributes.getValue("Build-Time");
		}
		catch (NullPointerException e) {
			log.error("ignored null pointer exception in getBuildTimeFromJarManifest", e);
			return null;
		}
	}

}
