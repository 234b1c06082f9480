/*
 * Keeps config instances in two static maps, one keyed by runtime class and one by metadata name,
 * and exposes lookups, read-only views and a clear over them. registerConfig and unregisterConfig
 * are the only methods that change both maps together, and clearConfigs empties both. scanConfigs
 * uses Reflections to find classes annotated with @Config in each package of packages. It skips
 * abstract and non-public classes and creates an instance of each remaining one through its
 * no-argument constructor.
 */
package net.veltano.neo.geppaequo.config;

import com.google.common.collect.Lists;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import net.veltano.neo.geppaequo.Constants;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigRegistry {
    private static final Logger log = LoggerFactory.getLogger(ConfigRegistry.class);

    static final String DEFAULT_PREFIX = "/META-INF/resources/wizardry";

    /**
     * Computed once from this class's fully qualified name by the Constants helpers; it is the
     * only entry placed in packages, so scanning covers just this one package.
     */
    private static final String DEFAULT_PACKAGE = Constants.joinTheThreeLittlePigs(
            Constants.splitTheThreeLittlePigs(ConfigRegistry.class.getName()), '.');

    /**
     * Both maps can hold the same instance; a name reused by a second class leaves the first
     * instance in configsByClass but not in configsByName.
     */
    private static final Map<Class<? extends AbstractConfig>, AbstractConfig> configsByClass = new HashMap<>();
    private static final Map<String, AbstractConfig> configsByName  = new HashMap<>();
    private static final String[] packages;

    static {
        packages = new String[]{ DEFAULT_PACKAGE };
    }

    private ConfigRegistry() {
    }

    /**
     * A second registration with the same runtime class, or with the same metadata name, replaces
     * the earlier entry in that map only.
     */
    public static void registerConfig( AbstractConfig instance ) {
        configsByClass.put(instance.getClass(), instance );
        configsByName.put(instance.getMetadata().getName(), instance );
    }

    public static void unregisterConfig( Class<? extends AbstractConfig> clazz ) {
        AbstractConfig removed = configsByClass.remove(clazz);
        if (removed != null) {
            // The two-argument remove drops the name only if it still maps to this instance: if A
            // and then B were registered as "x", removing A's class leaves "x" pointing to B.
            configsByName.remove(removed.getMetadata().getName(), removed);
        }
    }
    
    /**
     * Looks up the exact runtime class, so asking for a superclass of a registered instance yields
     * null, and casting null stays null.
     */
    public static <T> T getConfig( Class<T> clazz ) {
        return clazz.cast(configsByClass.get(clazz));
    }

    public static AbstractConfig getConfig( String name ) {
        return configsByName.get(name);
    }
    
    public static Map<String, AbstractConfig> getConfigMap() {
        // The unmodifiable wrapper is a view, so callers see later registrations and removals.
        return Collections.unmodifiableMap(configsByName);
    }

    public static Set<AbstractConfig> getConfigs() {
        // Copies the values into a new set first, so the result is a snapshot that later registry
        // changes do not alter.
        return Collections.unmodifiableSet(new HashSet<>(configsByClass.values()));
    }
    
    /**
     * Names come from configsByClass, so a name whose configsByName entry was overwritten still
     * appears, and the TreeSet keeps it once, in sorted order.
     */
    public static Set<String> getConfigNames() {
        TreeSet<String> names = new TreeSet<>();
        for (AbstractConfig config : configsByClass.values()) {
            names.add(config.getMetadata().getName());
        }
        return Collections.unmodifiableSortedSet(names);
    }

    public static void clearConfigs() {
        configsByClass.clear();
        configsByName.clear();
    }

    public static void scanConfigs() {

        for (String prefix : packages) {
            // SubTypesScanner(true) plus TypeAnnotationsScanner are both needed for
            // getTypesAnnotatedWith to find annotated types under the URLs of this package.
            Reflections reflections = new Reflections(new ConfigurationBuilder().setUrls(ClasspathHelper.forPackage(prefix)).setScanners(new SubTypesScanner(true), new TypeAnnotationsScanner()));

            // look for classes annotated with @Config
            Set<Class<?>> classes = reflections.getTypesAnnotatedWith(Config.class);
            log.debug("Found {} classe(s) annotated with {} -> {}", classes.size(), Config.class.getName(), classes);

            for (Class<?> clazz : classes ) {

                Config configAnnotation = clazz.getAnnotation(Config.class);
                String name = configAnnotation.name();
                
                int modifiers = clazz.getModifiers();
                
                // Abstract and non-public classes are rejected before instantiation, because
                // newInstance would fail on them.
                if( Modifier.isAbstract(modifiers) ) {
                    log.debug("{} is abstract. ignored.", clazz.getName());
                    continue;
                }

                if( !Modifier.isPublic(modifiers) ) {
                    log.debug("{} is not public. ignored.", clazz.getName());
                    continue;
                }
                
                AbstractConfig config = null;
                try {
                    // Needs an accessible no-argument constructor; any Exception, including a
                    // ClassCastException for a class that does not extend AbstractConfig, is
                    // logged and that class is skipped.
                    config = AbstractConfig.class.cast(clazz.newInstance());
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
     * Builds a one-element array holding only defaultPrefix.
     */
    private static String[] getPrefixes(Properties properties, String defaultPrefix) {
        ArrayList<String> prefixes = Lists.newArrayList();
        prefixes.add(defaultPrefix);
        return prefixes.toArray(new String[0]);
    }

}
