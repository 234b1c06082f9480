/*
 * Builds catalogues of pages and libraries when the web application starts, and stores each one as
 * a servlet context attribute for other code to read. contextInitialized draws each catalogue from
 * two sources. One is folders under the web root on disk, listed by getSortedSet. The other is
 * resources under META-INF/resources inside the WEB-INF/lib jars, found through one Reflections
 * index. Every file becomes a NameAndExtension; module pages are grouped into Module objects, and
 * each jar becomes a GAV whose build time is read from the jar itself. The static block sorts the
 * exclusion arrays that isExcluded and isModuleExcluded search, and contextDestroyed removes
 * attributes at shutdown.
 */
package net.veltano.neo.geppaequo.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import net.veltano.neo.geppaequo.config.ConfigRegistry;
import net.veltano.neo.geppaequo.config.geppaequo.GeppaequoConfig;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no instance state: all results go into context attributes named by the *_ATTRIBUTE
 * constants, and shared data sits in static fields.
 */
@WebListener("modulesListener")
public final class ModulesListener implements ServletContextListener {

    /**
     * One library jar: group, artifact and version split from its file name, a build time read
     * from the jar's metadata, and a link looked up in libLinks by artifactId. Objects made by
     * parse(String) carry no build time; parse(NameAndExtension) also fills dateTime and
     * dateTimeSource.
     */
    public static class GAV implements Comparable<GAV> {
        /**
         * The jar's name without extension, such as "commons-lang3-3.12.0" for
         * commons-lang3-3.12.0.jar; it is also the only sort key.
         */
        public final String filename;
        public final String groupId;
        public final String artifactId;
        public final String version;
        /**
         * Null until one of the loaders finds a build time; dateTimeSource then records where that
         * time came from.
         */
        public       DateTime dateTime;
        public       String dateTimeSource;
        /**
         * Null when libLinks has no entry for the artifactId, which is always the case when
         * liblinks.json could not be read.
         */
        public       String link;

        public String getFilename() {
            return filename;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getArtifactId() {
            return artifactId;
        }

        public String getVersion() {
            return version;
        }

        public DateTime getDateTime() {
            return dateTime;
        }

        public String getDateTimeSource() {
            return dateTimeSource;
        }

        public String getLink() {
            return link;
        }
        
        public void setLink(String link) {
            this.link = link;
        }

        private GAV(String filename, String groupId, String artifactId, String version) {
            this.filename = filename;
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
            this.link = libLinks.get(this.artifactId);
        }
        
        /**
         * Calls parse, which also opens the jar to load build metadata, but copies only the three
         * name parts from that result; filename takes the bare name and dateTime stays null on
         * this object.
         */
        public GAV(NameAndExtension nameAndExtension) {
            final GAV parsed = GAV.parse(nameAndExtension);
            this.filename = nameAndExtension.name;
            this.groupId = parsed.groupId;
            this.artifactId = parsed.artifactId;
            this.version = parsed.version;
            this.link = libLinks.get(artifactId);
        }

        /**
         * Tries four sources in a fixed order and stops at the first that sets dateTime: the
         * manifest, Maven's pom.properties, a properties file named after the artifact, and
         * finally the time of the first file entry in the jar. Each loader catches its own
         * exceptions, so a failure simply passes on to the next one. jarURI has the form made by
         * NameAndExtension.getURI and ends in "!".
         */
        private void loadBuildMetadata(String jarURI) {
            if (dateTime == null)
                loadFromManifest(jarURI);
            if (dateTime == null)
                loadFromMavenMetadata(jarURI);
            if (dateTime == null)
                loadFromGradleMetadata(jarURI);
            if (dateTime == null)
                loadFromZip(jarURI);
        }

        private void loadFromManifest(String jarURI) {
            try {
                // Appending "/META-INF/MANIFEST.MF" to a URI ending in "!" gives the jar URL form
                // "jar:file:...jar!/META-INF/MANIFEST.MF", which openStream reads from inside the
                // archive.
                final URL metadataURL = URI.create( jarURI + "/META-INF/MANIFEST.MF" ).toURL();

                final InputStream manifestStream = metadataURL.openStream();

                if (manifestStream == null)
                    return;

                // Properties.load accepts ":" as a key-value separator, so manifest lines of the
                // form "Key: value" come out as key and value.
                final Properties prop = new Properties();
                try (InputStream closeMe = manifestStream) {
                    prop.load(closeMe);
                }

                // Names the header that produced the date; it ends up in parentheses after the
                // manifest URL in dateTimeSource.
                String from = "";
                // Bnd-LastModified holds milliseconds since the epoch, which DateTime takes
                // directly; a non-numeric value is dropped and the text headers below are tried
                // instead.
                final String bndLastModified = prop.getProperty("Bnd-LastModified");
                if (bndLastModified != null) {
                    try {
                        final Long milliseconds = Long.valueOf(bndLastModified);
                        dateTime = new DateTime(milliseconds);
                        from = "Bnd-LastModified: " + bndLastModified;
                    } catch(NumberFormatException nfe) {
                        dateTime = null;
                    }
                }

                // The text headers are tried in the order Implementation-Version, Built-Date,
                // Build-Date, Build-Time, each only while no date is set. Each value goes through
                // parseDate, which returns null rather than throwing on text it cannot read.
                if (dateTime == null) {
                    final String implementationVersion = prop.getProperty("Implementation-Version");
                    if (implementationVersion != null) {
                        dateTime = parseDate(implementationVersion);
                        if (dateTime != null) {
                            from = "Implementation-Version:" + implementationVersion;
                        }
                    }
                }
                
                if (dateTime == null) {
                    final String builtDate = prop.getProperty("Built-Date");
                    if (builtDate != null) {
                        dateTime = parseDate(builtDate);
                        if (dateTime != null) {
                            from = "Built-Date:" + builtDate;
                        }
                    }
                }

                if (dateTime == null) {
                    final String buildDate = prop.getProperty("Build-Date");
                    if (buildDate != null) {
                        dateTime = parseDate(buildDate);
                        if (dateTime != null) {
                            from = "Build-Date:" + buildDate;
                        }
                    }
                }
                
                if (dateTime == null) {
                    final String buildTime = prop.getProperty("Build-Time");
                    if (buildTime != null) {
                        dateTime = parseDate(buildTime);
                        if (dateTime != null) {
                            from = "Build-Time:" + buildTime;
                        }
                    }
                }

                // Last resort: a header literally named "-" whose value starts with a fixed
                // prefix; only the text after that prefix is parsed.
                if (dateTime == null) {
                    final String minus = prop.getProperty("-");
                    if (minus != null) {
                        final String prefix = "jdoe - ";
                        final boolean startsWith = minus.startsWith(prefix);
                        if (startsWith) {
                            dateTime = parseDate(minus.substring(prefix.length()));
                            if (dateTime != null) {
                                from = "Implementation-Version:" + minus;
                            }
                        }
                    }
                }

                // dateTimeSource stays null when no header gave a date, so loadBuildMetadata moves
                // on to the next source.
                if (dateTime != null)
                    dateTimeSource = metadataURL.toString() + "(" + from + ")";
            } catch (Exception e) {
                // A jar without a manifest also ends here, because openStream throws for an absent
                // entry, leaving dateTime null.
                log.debug("[Modules Listener] loadFromManifest ignored exception {}", e.getMessage());
            }
        }

        private void loadFromGradleMetadata(String jarURI) {
            try {
                // Looks for META-INF/<artifactId>.properties, for example META-INF/foo.properties
                // when parse gave artifactId "foo".
                final URL metadataURL = URI.create( jarURI + "/META-INF/" + artifactId + ".properties").toURL();

                final InputStream gradlePropertiesStream = metadataURL.openStream();

                if (gradlePropertiesStream == null)
                    return;

                final Properties prop = new Properties();
                try (InputStream closeMe = gradlePropertiesStream) {
                    prop.load(closeMe);
                }

                // Only the Build-Date key is read. When it is absent, parseDate receives null; any
                // exception that raises is caught below, and dateTime keeps its previous null.
                dateTime = parseDate(prop.getProperty("Build-Date"));

                if (dateTime != null)
                    dateTimeSource = metadataURL.toString();
            } catch (Exception e) {
                log.debug("[Modules Listener] loadFromGradleMetadata ignored exception {}", e.getMessage());
            }
        }

        /**
         * Final fallback: dates the jar by the modification time of the first non-directory entry,
         * in the archive's own entry order.
         */
        private void loadFromZip(String jarURI) {
            if (jarURI == null || jarURI.isEmpty())
                return;

            // JarURLConnection needs the "!/" separator, while getURI ends in "!" alone, so
            // "jar:file:/lib/a.jar!" becomes "jar:file:/lib/a.jar!/", which addresses the whole
            // archive.
            if (jarURI.charAt(jarURI.length()-1) == '!')
                jarURI = jarURI + '/';

            try {
                URL url = new URL(jarURI);
                JarURLConnection conn = (JarURLConnection)url.openConnection();
                JarFile jarfile = conn.getJarFile();

                final Enumeration<JarEntry> e = jarfile.entries();

                while (e.hasMoreElements()) {
                    final JarEntry jarEntry = e.nextElement();
                    if (! jarEntry.isDirectory()) {
                        dateTime = new DateTime(jarEntry.getTime());
                        // Names the entry that supplied the time, for example
                        // "jar:file:/lib/a.jar!/META-INF/MANIFEST.MF getTime()".
                        dateTimeSource = jarURI + jarEntry.getName() + " getTime()";
                        if (dateTime != null) {
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                log.debug("[Modules Listener] loadFromZip ignored exception {}", e.getMessage());
            }
        }

        /**
         * Reads pom.properties line by line and takes the first comment line whose text after "#"
         * parses as a date.
         */
        private void loadFromMavenMetadata(String jarURI) {
            try {
                // The path META-INF/maven/<group>/<artifact> cannot be formed without a group, and
                // parse leaves groupId empty whenever the file name has no "..." separator.
                if (groupId.length() == 0)
                    return;

                final URL metadataURL = URI.create( jarURI + "/META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties").toURL();

                final InputStream pomPropertiesStream = metadataURL.openStream();

                if (pomPropertiesStream == null)
                    return;

                // ISO-8859-1 is the encoding Properties files use, and it maps each byte to
                // exactly one char, so no input can fail to decode.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(pomPropertiesStream, "ISO-8859-1"))) {
                    String line;

                    while ((line = reader.readLine()) != null) {
                        int pos = 0;
                        // Skips leading whitespace; the test below then keeps only lines whose
                        // first non-blank char is '#'. For "  #Generated by Maven", pos stops at
                        // 2, the text after '#' is "Generated by Maven", parseDate returns null
                        // and reading continues.
                        for (;pos < line.length() && Character.isWhitespace(line.charAt(pos));pos++);
                        if (line.length()-pos < 1 || line.charAt(pos) != '#')
                            continue;

                        final String dateAsString = line.substring(pos+1);
                        dateTime = parseDate(dateAsString);

                        if (dateTime != null) {
                            dateTimeSource = metadataURL.toString();
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                log.debug("[Modules Listener] loadFromMavenMetadata ignored exception {}", e.getMessage());
            }
        }

        /**
         * Splits a jar name without extension into group, artifact and version. A "..." marks
         * where the group ends, and the version starts after the first dash that is followed by
         * digits and a dot. For "org.acme...widget-2.1.0" the group is "org.acme", "-2." is found,
         * and the result is artifact "widget" with version "2.1.0". For "commons-lang3-3.12.0"
         * there is no group, and "-lang3" is skipped because a letter follows its dash. The split
         * therefore falls at "-3.", giving "commons-lang3" and "3.12.0".
         */
        static GAV parse(String nameWithoutExtension) {
            String groupId = "";
            String artifactId = "";
            String version = "";

            final int groupSep = nameWithoutExtension.indexOf("...");
            if (groupSep != -1) {
                groupId = nameWithoutExtension.substring(0, groupSep);
                artifactId = nameWithoutExtension.substring(groupSep+3);
            } else {
                artifactId = nameWithoutExtension;
            }

            int  versionSep = -1;

            // The dot is required, so a name like "foo-2" finds no match and stays as artifact
            // "foo-2" with an empty version.
            final Pattern p = Pattern.compile("-\\d+\\.");
            final Matcher m = p.matcher(artifactId);

            if(m.find())
                versionSep = m.start();


            if (versionSep != -1) {
                version = artifactId.substring(versionSep+1);
                artifactId = artifactId.substring(0, versionSep);
            }
            return new GAV(nameWithoutExtension, groupId, artifactId, version);
        }

        /**
         * The only path that fills dateTime: it parses the name, then reads the jar at the URI
         * built from the file's directory.
         */
        static GAV parse(NameAndExtension nameAndExtension) {
            final GAV ret = parse(nameAndExtension.name);
            ret.loadBuildMetadata(nameAndExtension.getURI());
            return ret;
        }

        @Override
        public String toString() {
            // The leading newline makes a logged set of GAVs print one file name per line.
            return "\n" + filename;
        }

        /**
         * Joda patterns for the day-name, month-name form printed by java.util.Date.toString; the
         * second also accepts a numeric offset after the zone name. Locale.US fixes English day
         * and month names whatever the server locale.
         */
        static final DateTimeFormatter[] dateParsers = {
                DateTimeFormat.forPattern("EEE MMM d HH:mm:ss z yyyy").withLocale(Locale.US),
                DateTimeFormat.forPattern("EEE MMM d HH:mm:ss zZ yyyy").withLocale(Locale.US),
        };
        /**
         * Tried after the Joda patterns, in this order. DateFormat.parse reads only as much text
         * as the pattern needs, so "yyyy-MM-dd" also accepts text that merely begins with such a
         * date. These instances are static and shared by every parseDate call.
         */
        static final DateFormat[] simpleDateParsers = {
            new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd", Locale.US),
            new SimpleDateFormat("yyyyMMdd.HHmmss.S", Locale.US),
        };
        static final DateFormat[] embeddedDateParsers = {
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US),
        };

        /**
         * Returns the first parse that succeeds and never throws on unreadable text. It tries the
         * Joda patterns, then the SimpleDateFormat patterns, then a search for a date-like run
         * inside the text, and returns null when all of them fail.
         */
        static DateTime parseDate(String dateAsString) {
            for(final DateTimeFormatter dateParser : dateParsers) {
                try {
                    return dateParser.parseDateTime(dateAsString);
                } catch(Exception ex) {
                }
            }
            for(final DateFormat dateParser : simpleDateParsers) {
                try {
                    return new DateTime( dateParser.parse(dateAsString) );
                } catch(Exception ex) {
                }
            }

            // Finds a year starting with 19 or 20, followed by month, day, hour and minute pairs.
            // Each separator is a dash, space or dot, and a colon is also allowed before the
            // minutes. Only runs shaped exactly "yyyy-MM-dd HH:mm" parse; for other separators the
            // parse fails and the loop tries the next match.
            final Pattern p = Pattern.compile("(19|20)\\d{2}[- \\.]\\d{2}[- \\.]\\d{2}[- \\.]\\d{2}[- \\.:]\\d{2}");

            final Matcher m = p.matcher(dateAsString);

            while (m.find()) {
                for(final DateFormat dateParser : embeddedDateParsers) {
                    try {
                        return new DateTime( dateParser.parse(m.group()) );
                    } catch(Exception ex) {
                    }
                }
            }

            return null;
        }

        @Override
        public int compareTo(GAV o) {
            // Case-insensitive, so two jars whose names differ only in case count as one entry in
            // the TreeSet of libraries.
            return filename.compareToIgnoreCase(o.filename);
        }
    }

    /**
     * One entry of the modules catalogue: a folder name with its pages, merged from the web root
     * and from jars and sorted in NameAndExtension order.
     */
    public static class Module implements Comparable<Module> {
        public final String      name;
        public final SortedSet<NameAndExtension> subs;

        public Module(String name, NameAndExtension sub) {
            this.name = name;
            subs = new TreeSet<>();
            // A null sub gives a module with an empty page set; contextInitialized does this when
            // a module is first seen inside a jar.
            if (sub != null)
                subs.add(sub);
        }

        public Module(String name, SortedSet<NameAndExtension> subs) {
            this.name = name;
            // Keeps the caller's set itself rather than a copy, so later additions through getSubs
            // change that same set.
            this.subs = subs;
        }

        public String getName() {
            return name;
        }

        public SortedSet<NameAndExtension>  getSubs() {
            return subs;
        }

        @Override
        public String toString() {
            return name + subs;
        }

        @Override
        public int compareTo(Module o) {
            // Case-insensitive, so when the modules TreeSet is built, two modules whose names
            // differ only by case end up as a single entry.
            return name.compareToIgnoreCase(o.name);
        }
    }

    /**
     * A file split into directory, base name and extension, plus an optional display title. equals
     * compares all three parts exactly. Sorting is case-insensitive and may skip the directory, so
     * inside a TreeSet it is compareTo that decides what counts as a duplicate.
     */
    public static class NameAndExtension implements Comparable<NameAndExtension> {
        private String         directory;
        /**
         * When true, compareTo starts from the name. In the wizardry and lifebuoy sets, two files
         * with the same name and extension from different folders or jars then keep only the first
         * one added. Only the flag of the object on the left of compareTo is consulted.
         */
        public boolean ignoreDirectoryWhenSorting = false;
        public final String    name;
        public final String    nameBeforeDash;
        public final String    extension;
        public String   title = null;

        public NameAndExtension(String filepath) {
            this( new File(filepath));
        }

        public NameAndExtension(File file) {
            this( file.toPath() );
        }

        /**
         * The path must have a parent, because a bare file name makes getParent() null and the
         * call fails. For "META-INF/resources/modules/billing/list.jsp" the directory is
         * "META-INF/resources/modules/billing", the name "list" and the extension ".jsp".
         */
        public NameAndExtension(Path path) {
            setDirectory( path.getParent().toString() );
            final String filename = path.getFileName().toString();
            // Only the last dot splits, so "app.min.js" gives name "app.min" and extension ".js";
            // a name with no dot gets an empty extension.
            final int dot = filename.lastIndexOf('.');
            if (dot != -1) {
                name = filename.substring(0, dot);
                extension = filename.substring(dot);
            } else {
                name = filename;
                extension = "";
            }

            if (name == null || extension == null)
                throw new RuntimeException("null name or extension parsed from " + path.toString());

            // Cuts at the last dash, so "report-v2" gives "report"; a name with no dash keeps the
            // whole name.
            final int dash = name.lastIndexOf('-');

            if (dash != -1) {
                nameBeforeDash = name.substring(0, dash);
            } else {
                nameBeforeDash = name;
            }

        }

        public String getDirectory() {
            return directory;
        }

        public void setDirectory(String directory) {
            // Turns backslashes into slashes, so folders from File paths compare and print like
            // the slash-separated resource paths from jars.
            this.directory = directory.replace("\\", "/");
        }

        public String getTitle() {
            // Falls back to the bare name when no title was set or the titles map had no entry for
            // it.
            if (title == null)
                return name;
            return title;
        }

        /**
         * Looks the title up by the name without extension; a missing key sets title to null,
         * which getTitle turns back into the name. Returns this so the call can be chained while a
         * set is being filled.
         */
        public NameAndExtension setTitle(Map<String, String> titles) {
            setTitle(titles.get(name));
            return this;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public NameAndExtension ignoreDirectoryWhenSorting(boolean ignoreDirectoryWhenSorting) {
            this.ignoreDirectoryWhenSorting = ignoreDirectoryWhenSorting;
            return this;
        }

        public String getName() {
            return name;
        }

        public String getNameBeforeDash() {
            return nameBeforeDash;
        }

        public String getExtension() {
            return extension;
        }

        @Override
        public String toString() {
            return "NameAndExtension [directory=" + directory + ", name=" + name + ", extension=" + extension + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((directory == null) ? 0 : directory.hashCode());
            result = prime * result + ((extension == null) ? 0 : extension.hashCode());
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            NameAndExtension other = (NameAndExtension) obj;
            if (directory == null) {
                if (other.directory != null) return false;
            } else if (!directory.equals(other.directory)) return false;
            if (extension == null) {
                if (other.extension != null) return false;
            } else if (!extension.equals(other.extension)) return false;
            if (name == null) {
                if (other.name != null) return false;
            } else if (!name.equals(other.name)) return false;
            return true;
        }

        @Override
        public int compareTo(NameAndExtension o) {
            int comparison = 0;

            if (!ignoreDirectoryWhenSorting) {
                comparison = directory.compareToIgnoreCase(o.directory);
                if (comparison != 0)
                    return comparison;
            }

            comparison = name.compareToIgnoreCase(o.name);
            if (comparison != 0)
                return comparison;

            return extension.compareToIgnoreCase(o.extension);
        }

        /**
         * For directory "/app/WEB-INF/lib", name "x-1.0" and extension ".jar", this yields
         * "jar:file:/app/WEB-INF/lib/x-1.0.jar!". GAV's loaders extend that base with entry paths.
         */
        public String getURI() {
            return "jar:file:" + directory + "/" + name + extension + "!";
        }
    }

    private static final Logger         log            = LoggerFactory.getLogger(ModulesListener.class);
    /**
     * Maps an artifactId to a link. The static block reads it once from liblinks.json; it is empty
     * when that resource is missing or unreadable.
     */
    public  static final Map<String, String> libLinks;

    public static final String    MODULES             = "modules";
    public static final String    WIZARDRY            = "wizardry";
    public static final String    LIFEBUOY            = "lifebuoy";
    /**
     * Resolved relative to the web application root returned by getRealPath.
     */
    public static final String    LIBS                = "WEB-INF/lib";
    public static final String    SWAGGERS            = "swaggers/net.veltano.neo";
    public static final String    SWAGGER_FILE        = "swagger.json";
    public static final String    MODULES_ATTRIBUTE   = "geppaequo_modules";
    public static final String    WIZARDRY_ATTRIBUTE  = "geppaequo_wizardry";
    public static final String    LIFEBUOY_ATTRIBUTE  = "geppaequo_lifebuoy";
    public static final String    LIBS_ATTRIBUTE      = "geppaequo_libs";
    public static final String    SWAGGERS_ATTRIBUTE  = "geppaequo_swaggers";

    /**
     * The static block sorts both arrays in place, and the lookups on them use binary search,
     * which only answers correctly on a sorted array.
     */
    public static final String    modulesNameExclusions[] = { "scripts", "templates" };
    /**
     * Compared with a file name without extension, so "index.jsp" and "header.html" drop out of
     * module page lists; the match is exact and case-sensitive.
     */
    public static final String    exclusions[] =            { "index", "header", "footer", "HBarTemplate" };
    static final boolean isExcluded(final String s) {
        final int found = Arrays.binarySearch(exclusions, s);
        if (found >= 0)
            return true;
        return false;
    }

    static final boolean isModuleExcluded(final String s) {
        final int found = Arrays.binarySearch(modulesNameExclusions, s);
        if (found >= 0)
            return true;
        return false;
    }

    static {
        // Class initialisation runs this before any static method can be called, which keeps the
        // binary searches in isExcluded and isModuleExcluded valid.
        Arrays.sort(exclusions);
        Arrays.sort(modulesNameExclusions);

        // The anonymous subclass keeps the full generic type, so Jackson builds a Map<String,
        // String> and not a raw map.
        TypeReference<Map<String, String>> ref = new TypeReference<
            Map<String, String>
        >() {};

        final InputStream in = ModulesListener.class.getResourceAsStream("liblinks.json");

        Map<String, String> tmp = Collections.emptyMap();
        try {
            tmp = new ObjectMapper().readValue(in, ref);
        } catch (Exception e) {
            // do nothing
        } finally {
            // Assigning in finally gives the static final libLinks exactly one value on every path. A
            // missing liblinks.json, read relative to this class's package, or unreadable JSON
            // leaves it empty.
            libLinks = tmp;
        }
    }


    /**
     * Lists the entries of whereFrom under the web root that pass filter, applies titles and sets
     * the directory-sorting flag on each, and returns them sorted. It returns an empty set, never
     * null, when the web root has no real path on disk, the folder is missing, or listing fails.
     */
    private static SortedSet<NameAndExtension> getSortedSet(
            final ServletContext servletContext,
            final String whereFrom,
            final FilenameFilter filter,
            final boolean ignoreDirectoryWhenSorting,
            final Map<String, String> titles) {
        final SortedSet<NameAndExtension> sortedSet = new TreeSet<>();

        // getRealPath(File.separator) gives the web application's root folder on disk, and
        // whereFrom is resolved against it.
        final String realPath = servletContext.getRealPath(File.separator);

        if (realPath == null)
            return sortedSet;

        final File directory = new File(realPath, whereFrom);

        if ( !directory.exists()) 
            return sortedSet;

        final File[] files = directory.listFiles(filter);

        if ( files == null )
            return sortedSet;

        // Each file lands in a TreeSet, so files that compare equal under
        // NameAndExtension.compareTo are kept only once.
        for (final File file : files) {
            sortedSet.add(new NameAndExtension(file)
                .setTitle(titles)
                .ignoreDirectoryWhenSorting(ignoreDirectoryWhenSorting));
        }

        return sortedSet;
    }

    @Override
    public void contextInitialized(final ServletContextEvent servletContextEvent) {
        final ServletContext servletContext = servletContextEvent.getServletContext();

        // Indexes the non-class resources of the jars in WEB-INF/lib once; the modules, wizardry,
        // lifebuoy and swagger sections below all query this one index.
        final Reflections reflections   = new Reflections(
                new ConfigurationBuilder()
                    .setUrls(ClasspathHelper.forWebInfLib(servletContext))
                    .setScanners(
                        new ResourcesScanner()
                    )
            );

        // Keyed by exact folder name, so pages from the web root and from jars under the same
        // module folder merge into one Module.
        final Map<String, Module> moduleMap   = new HashMap<String, Module>(); 
        
        {
            // First find all sub directories
            final SortedSet<NameAndExtension> modules = getSortedSet(servletContext, MODULES, new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (isModuleExcluded(name))
                        return false;
                    File file = new File(dir, name);
                    return file.isDirectory();
                }
            }, false, Collections.emptyMap());

            // collect the jsp and html files of each module directory
            for ( final NameAndExtension module : modules ) {
                // Keeps only .jsp and .html pages whose base name is not in exclusions, so
                // modules/billing/index.jsp is left out.
                final SortedSet<NameAndExtension> subs = getSortedSet(servletContext, MODULES + "/" + module.name, new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".jsp")) {
                            return !isExcluded(name.substring(0, name.length()-4));
                        } else if (name.endsWith(".html")) {
                            return !isExcluded(name.substring(0, name.length()-5));
                        }
                        return false;
                    }
                }, false, Collections.emptyMap());

                // When a Module with this name already exists, its page set is extended instead of
                // replaced.
                final Module m = moduleMap.get(module.name);

                if (m == null)
                    moduleMap.put(module.name, new Module(module.name, subs));
                else
                    m.getSubs().addAll(subs);
            }


            // Keeps resource paths with at least one folder below META-INF/resources/modules/.
            // Each exclusion then drops paths where the part right after modules/<name>/ starts
            // with "scripts" or "templates", because containsPattern searches within the path
            // instead of matching all of it.
            Predicate<CharSequence> contains_modules = Predicates.containsPattern("META-INF/resources/modules/.*/");

            for (final String modulesNameExclusion : modulesNameExclusions) {
                contains_modules = Predicates.and(contains_modules, Predicates.not(Predicates.containsPattern("META-INF/resources/modules/[^/]+/"+modulesNameExclusion)));
            }

            final Collection<String> paths = new LinkedList<String>();

            // Both sets come from the jar index, so they cover jar resources only; getSortedSet
            // already handled the web root.
            final Set<String> jsps = reflections.getResources(Pattern.compile(".*\\.jsp"));
            for (String jsp : Iterables.filter(jsps, contains_modules))
                paths.add(jsp);
            final Set<String> htmls = reflections.getResources(Pattern.compile(".*\\.html"));
            for (String html : Iterables.filter(htmls, contains_modules))
                paths.add(html);

            for (String path : paths) {
                // The module is the page's immediate parent folder, so
                // "META-INF/resources/modules/billing/list.jsp" goes to "billing"; a page nested
                // deeper is filed under its innermost folder.
                final String moduleName = Paths.get(path).getParent().getFileName().toString();
                Module m = moduleMap.get(moduleName);
                // The Module is created before the page is checked against exclusions, so a folder
                // whose only page is excluded, such as index.jsp, still appears with no pages.
                if (m == null) {
                    m = new Module(moduleName, (NameAndExtension)null);
                    moduleMap.put(moduleName, m);
                }
                final NameAndExtension nameAndExtension = new NameAndExtension(path);
                if (!isExcluded(nameAndExtension.name))
                    m.getSubs().add(nameAndExtension);
            }

            // This case-insensitive ordering by module name is the order readers of
            // MODULES_ATTRIBUTE see.
            final SortedSet<Module> modules_set = new TreeSet<>(moduleMap.values());
            servletContext.setAttribute(MODULES_ATTRIBUTE, modules_set);
            log.debug("{} = {}", MODULES_ATTRIBUTE, modules_set);
        }

        {
            // Wizardry pages from the web root: any .jsp or .html not starting with "index". The
            // flag set to true means a jar page added later with the same file name is skipped.
            final SortedSet<NameAndExtension> wizardries = getSortedSet(servletContext, WIZARDRY, new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (!name.endsWith(".jsp") && !name.endsWith(".html"))
                        return false;
                    if (name.startsWith("index"))
                        return false;
                    return true;
                }
            }, true, Collections.emptyMap());

            // GeppaequoConfig supplies the lifebuoy include and exclude regexes and a map from
            // name to title; the includes also set the display order further down.
            final GeppaequoConfig geppaequoConfig = ConfigRegistry.CONFIG_REGISTRY.getConfig(GeppaequoConfig.class);
            final List<String> includes = geppaequoConfig.getLifebuoy().getIncludes();
            final List<String> excludes = geppaequoConfig.getLifebuoy().getExcludes();
            final Map<String, String> titles = geppaequoConfig.getLifebuoy().getTitles();

            final List<Pattern> includesPatterns = new ArrayList<Pattern>(includes.size());
            final List<Pattern> excludesPatterns = new ArrayList<Pattern>(excludes.size());

            for (final String include : includes) {
                includesPatterns.add( Pattern.compile(include) );
            }

            for (final String exclude : excludes) {
                excludesPatterns.add( Pattern.compile(exclude) );
            }

            // Decides by the base file name, without folder or extension. An exclude must match
            // the whole name, while an include only has to occur somewhere in it. With no
            // includes, every name is rejected. With includes ["faq", "^help"] and no excludes,
            // "lifebuoy/help-center.jsp" becomes "help-center"; "faq" is not found but "^help" is,
            // so the page is accepted.
            final Predicate<CharSequence> includedAndNotExcludedLifebuoys = new Predicate<CharSequence>() {
                @Override
                public boolean apply(CharSequence name) {
                    String nameWithoutExtension = name.toString();
                    int lastDot = nameWithoutExtension.lastIndexOf(".");
                    if (lastDot != -1)
                        nameWithoutExtension = nameWithoutExtension.substring(0, lastDot);
                    // Backslash is used only when the name contains no "/", so a mixed path keeps
                    // whatever follows its last "/".
                    int lastSlash = nameWithoutExtension.lastIndexOf("/");
                    if (lastSlash == -1)
                        lastSlash = nameWithoutExtension.lastIndexOf("\\");
                    if (lastSlash != -1)
                        nameWithoutExtension = nameWithoutExtension.substring(lastSlash+1);

                    for (final Pattern exclude : excludesPatterns)
                        if (exclude.matcher(nameWithoutExtension).matches())
                            return false;

                    for (final Pattern include : includesPatterns) {
                        final Matcher matcher = include.matcher(nameWithoutExtension);
                        if (matcher.find())
                            return true;
                    }

                    return false;
                }
            };

            final SortedSet<NameAndExtension> lifebuoys = getSortedSet(servletContext, LIFEBUOY, new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (new File(dir, name).isDirectory())
                        return false;
                    if (name.startsWith("index")) 
                        return false;
                    if (!name.endsWith(".jsp") && !name.endsWith(".html")) 
                        return false;

                    return includedAndNotExcludedLifebuoys.apply(name);
                }
            }, true, titles);

            // The negative lookahead rejects matches whose text begins with "index"; both sets
            // serve the wizardry and lifebuoy blocks that follow.
            final Set<String> jsps  = reflections.getResources(Pattern.compile("(?!index).+\\.jsp"));
            final Set<String> htmls = reflections.getResources(Pattern.compile("(?!index).+\\.html"));

            {
                // Wizardry pages from jars are resources whose path contains
                // META-INF/resources/wizardry. They join the web-root set, where a file already
                // present under the same name wins.
                final Predicate<CharSequence> contains_wizardry = Predicates.containsPattern("META-INF/resources/wizardry");

                for (String jsp : Iterables.filter(jsps, contains_wizardry))
                    wizardries.add(new NameAndExtension(jsp).ignoreDirectoryWhenSorting(true));

                for (String html : Iterables.filter(htmls, contains_wizardry))
                    wizardries.add(new NameAndExtension(html).ignoreDirectoryWhenSorting(true));

                servletContext.setAttribute(WIZARDRY_ATTRIBUTE, wizardries);
                log.debug("{} = {}", WIZARDRY_ATTRIBUTE, wizardries);
            }

            {
                // Lifebuoy pages from jars must lie under META-INF/resources/lifebuoy and also
                // pass the same include and exclude rules as the web-root files.
                final Predicate<CharSequence> contains_lifebuoy = Predicates.and(Predicates.containsPattern("META-INF/resources/lifebuoy"), includedAndNotExcludedLifebuoys);

                for (String jsp : Iterables.filter(jsps, contains_lifebuoy))
                    lifebuoys.add(new NameAndExtension(jsp).setTitle(titles).ignoreDirectoryWhenSorting(true));

                for (String html : Iterables.filter(htmls, contains_lifebuoy))
                    lifebuoys.add(new NameAndExtension(html).setTitle(titles).ignoreDirectoryWhenSorting(true));
            }

            final Set<NameAndExtension> finalLifebuoys;
            // Reorders by the include list: for each include in config order, entries whose name
            // equals that string exactly move to the front, and the rest follow in sorted order.
            // With includes ["zeta", "alpha"] and pages alpha, beta and zeta, the result is zeta,
            // alpha, beta. An include written as a pattern, such as "^help", equals no name, so
            // the pages it matched stay in the sorted tail.
            if (includes.size() != 0) {
                finalLifebuoys = new LinkedHashSet<NameAndExtension>(lifebuoys.size());

                for (final String include : includes) {
                    // Removing through the iterator avoids a concurrent-modification failure and
                    // stops an entry from being added again by a later include or by the final
                    // addAll.
                    final Iterator<NameAndExtension> iter = lifebuoys.iterator();
                    while (iter.hasNext()) {
                        final NameAndExtension nAe = iter.next();
                        if (nAe.name.equals(include)) {
                            finalLifebuoys.add(nAe);
                            iter.remove();
                        }
                    }
                }
                finalLifebuoys.addAll(lifebuoys);
            } else {
                // An empty include list made the predicate reject every page, so this branch
                // stores an empty set.
                finalLifebuoys = lifebuoys;
            }

            servletContext.setAttribute(LIFEBUOY_ATTRIBUTE, finalLifebuoys);
            log.debug("{} = {}", LIFEBUOY_ATTRIBUTE, finalLifebuoys);
        }

        {
            final SortedSet<NameAndExtension> swaggers = new TreeSet<NameAndExtension>();

            {
                // Swagger specs from jars are resources named exactly swagger.json whose path
                // contains META-INF/resources/.
                final Predicate<CharSequence> in_META_INF_resources = Predicates.containsPattern("META-INF/resources/");

                final Set<String> swagger_files = reflections.getResources(Pattern.compile(SWAGGER_FILE));

                for (final String swagger : Iterables.filter(swagger_files, in_META_INF_resources)) {
                    Path path = Paths.get(swagger);
                    // Drops the first two path parts and the file name and keeps the folders in
                    // between, so "META-INF/resources/api/v1/swagger.json" gives "api/v1", stored
                    // as directory "api" and name "v1". Two or more folders must sit between
                    // resources and the file. With none, subpath(2, 2) throws; with one, the
                    // single-part path has no parent for NameAndExtension.
                    path = path.subpath(2, path.getNameCount()-1);
                    swaggers.add(new NameAndExtension(path));
                }
            }

            {
                // Web-root swagger entries: everything directly inside swaggers/net.veltano.neo,
                // folders and files alike.
                final SortedSet<NameAndExtension> swaggerSources = getSortedSet(servletContext, SWAGGERS, new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return true;
                    }
                }, false, Collections.emptyMap());

                for (NameAndExtension swagger : swaggerSources) {
                    // Runs only when getSortedSet found a real root path, since otherwise
                    // swaggerSources is empty and this loop body never executes.
                    final Path servletContextRootPath = Paths.get( servletContext.getRealPath("/") );
                    // Makes the absolute folder relative to the web root, so root "/app/" and
                    // directory "/app/swaggers/net.veltano.neo" give "swaggers/net.veltano.neo",
                    // matching the relative form of the jar-derived entries.
                    swagger.setDirectory( servletContextRootPath.relativize( Paths.get(swagger.directory) ).toString() );
                    swaggers.add( swagger );
                }
            }

            servletContext.setAttribute(SWAGGERS_ATTRIBUTE, swaggers);
            log.debug("{} = {}", SWAGGERS_ATTRIBUTE, swaggers);
        }

        {
            // Lists every .jar directly inside WEB-INF/lib under the web root.
            final SortedSet<NameAndExtension> libs = getSortedSet(servletContext, LIBS, new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jar");
                }
            }, false, Collections.emptyMap());

            final SortedSet<GAV> gavs = new TreeSet<GAV>();

            for (final  NameAndExtension lib : libs) {
                // Each parse opens its jar to look for a build time, so startup work grows with
                // the number of libraries.
                gavs.add(GAV.parse(lib));
            }

            servletContext.setAttribute(LIBS_ATTRIBUTE, gavs);
            log.debug("{} = {}", LIBS_ATTRIBUTE, gavs);
        }
    }

    /**
     * Removes the modules, wizardry, libs and swaggers attributes when the context shuts down.
     */
    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        final ServletContext servletContext = servletContextEvent.getServletContext();
        servletContext.removeAttribute(MODULES_ATTRIBUTE);
        servletContext.removeAttribute(WIZARDRY_ATTRIBUTE);
        servletContext.removeAttribute(LIBS_ATTRIBUTE);
        servletContext.removeAttribute(SWAGGERS_ATTRIBUTE);
    }
}
