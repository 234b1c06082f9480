/*
 * Stores, reads, tags, finds, lists and deletes documents in a CMIS repository reached through the
 * SAP ECM service, addressing each one by a Path. The constructor opens a single OpenCMIS session,
 * creating the repository when none exists by that name, and the document operations check that
 * session and turn their Path into an absolute slash-separated repository path. Key/value
 * properties are kept as "key~value" strings in the multi-valued sap:tags property. findDocuments
 * turns a key-to-values map into a CMIS QL query over document properties named by the keys.
 * Listing and deleting under a folder go through a recursive walker that drives a java.nio
 * FileVisitor over folders and documents.
 */
package net.veltano.neo.geppaequo.document.impl;

import static java.nio.file.FileVisitResult.SKIP_SIBLINGS;
import static java.nio.file.FileVisitResult.TERMINATE;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.sap.ecm.api.EcmService;
import com.sap.ecm.api.RepositoryOptions;
import com.sap.ecm.api.RepositoryOptions.Visibility;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import net.veltano.neo.serioulizer.Serioulizer;
import net.veltano.neo.serioulizer.Serioulizer.Stream;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ECMHelperImpl implements ECMHelper, Closeable  {
	private final static Logger log = LoggerFactory.getLogger(ECMHelperImpl.class);
	private final Session openCMISSession;
	/**
	 * Splits each sap:tags entry into key and value; a key or value holding this character is
	 * split in the wrong place when read back.
	 */
	private final static char SEPARATOR = '~';
	
	/**
	 * Takes the service as Object and rejects anything that is not an EcmService with
	 * IllegalArgumentException; the session is opened here once and shared by all later calls.
	 */
	public ECMHelperImpl(Object ecmService, Properties myProperties) {
		if(!(ecmService instanceof EcmService)) {
			throw new IllegalArgumentException();
		}
		openCMISSession = connectToEcmService((EcmService) ecmService, myProperties);
	}

	/**
	 * Walks every name but the last from the root folder, finding or creating each folder, then
	 * overwrites the content of a same-named document there or creates a new one. Example: for
	 * a/b/c.txt getNameCount is 3, so folders a and then a/b are found or created and c.txt is
	 * written into b. A single-name path writes straight into the root folder.
	 */
	@Override
	public void createOrUpdateDocument(Path path, Stream stream) throws IOException {
		sessionExistsPreCondition();
		
		log.debug("createOrUpdateDocument | path: {}, length: {}, mimetype: {}, stream: {}", path, stream.getLength(), stream.getMimeType(), stream.getInputStream());

		// Create a root Folder object from the Session object
		Folder rootFolder = openCMISSession.getRootFolder();
		if(rootFolder == null) {
			throw new IOException("No root folder ?!");
		}

		Folder folder = rootFolder;
		for(int i=0, count=path.getNameCount()-1; i<count; i++) {
			folder = getOrCreateFolder(folder, path.getName(i).toString());
		}

		final String fileName = path.getFileName().toString();

		// Built once so that either the update branch or the create branch below can use it.
		final ContentStream contentStream =
			openCMISSession.getObjectFactory()
			.createContentStream(fileName, stream.getLength(), stream.getMimeType(), stream.getInputStream());

		final ItemIterable<CmisObject> children = folder.getChildren();
		
		if (children.iterator().hasNext()) {
			for (CmisObject o : children) {
				// Only a Document with exactly this name matches; a folder of the same name is
				// passed over and the code falls through to createDocument.
				if(o instanceof Document && o.getName().equals(fileName)) {
					final Document doc = (Document) o;
					// overwrite=true replaces content the document already has instead of
					// refusing.
					doc.setContentStream(contentStream, true);
					log.info("Document at path '{}' found and updated!", path.toString());
					return;
				}
			}
		}

		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		properties.put(PropertyIds.NAME, fileName);

		// VersioningState.NONE creates the document without versioning.
		folder.createDocument(properties, contentStream, VersioningState.NONE);
		log.info("Document at path '{}' created!", path.toString());
	}

	/**
	 * An empty document yields "" before its mime type is looked at; otherwise the mime type must
	 * contain the exact, case-sensitive text charset=UTF-8, or a RuntimeException is thrown.
	 */
	public String readUTF8Document(final Path path) throws IOException{
		sessionExistsPreCondition();
		
		// Both the Stream wrapper and its InputStream are closed when reading ends, also when an
		// exception leaves the block.
		try (Stream stream = getDocumentStream(path)) {
			if(stream.getLength() == 0) {
				return "";
			}

			if(stream.getMimeType() == null || !stream.getMimeType().contains("charset=UTF-8")) {
				throw new RuntimeException("not an UTF8 document: " + path.toString());
			}

			try (final InputStream inputStream = stream.getInputStream()){
				final String content = utf8inputStream2String(inputStream);
				log.info("Document read! path: {}, content: {}", path.toString(), getMax80StringEndingWithEllipsisWhenNeeded(content));
				return content;
			}
		}
	}
	/**
	 * Wraps an OpenCMIS content stream in the serializer's Stream type, passing on its stream,
	 * mime type and length.
	 */
	static Stream createStream(final ContentStream contentStream) {
		return Serioulizer.createStream(contentStream.getStream(), contentStream.getMimeType(), contentStream.getLength());
	}

	/**
	 * Fails with IOException when nothing is found at the path or the object there is not a
	 * Document.
	 */
	@Override
	public Stream getDocumentStream(final Path path) throws IOException {
		sessionExistsPreCondition();
		
		final String pathAsString = path2absoluteSlashSeparatedString(path);
		final Document document = getDocument(pathAsString);
		return createStream(document.getContentStream());
	}
	
	private final static Joiner JOINER = Joiner.on(SEPARATOR);
	private final static Splitter SPLITTER = Splitter.on(SEPARATOR);

	/**
	 * Replaces the whole sap:tags list of the object with one "key~value" string per map entry, so
	 * keys missing from the map disappear from the object. A null value leaves only the key:
	 * {color=red, draft=null} becomes ["color~red", "draft"], and readProperties later drops the
	 * bare "draft".
	 */
	@Override
	public void updateProperties(final Path path, Map<String, String> properties) throws IOException {
		sessionExistsPreCondition();
		
		final String pathAsString = path2absoluteSlashSeparatedString(path);
		final CmisObject cmisobject = getCmisObject(pathAsString);
		
		List<String> tags = Lists.newArrayList(Iterables.transform(properties.entrySet(), new Function<Map.Entry<String, String>, String>() {
			@Override
			public String apply(Entry<String, String> input) {
				return JOINER.skipNulls().join(input.getKey(), input.getValue());
			}
		}));
		
		Map<String, Object> sapTags = new HashMap<String, Object>();
		sapTags.put("sap:tags", tags);
		
		cmisobject.updateProperties(sapTags);
	}

	/**
	 * Rebuilds the map from sap:tags; a missing property or a null or empty list gives an empty
	 * map.
	 */
	@Override
	public Map<String, String> readProperties(final Path path) throws IOException {
		sessionExistsPreCondition();

		final String pathAsString = path2absoluteSlashSeparatedString(path);
		final CmisObject cmisobject = getCmisObject(pathAsString);
		
		final Property<List<String>> property = cmisobject.getProperty("sap:tags");
		
		if(property == null) {
			return Collections.emptyMap();
		}
		
		List<String> tags = property.getValue();
		
		if(tags == null || tags.size() == 0) {
			return Collections.emptyMap();
		}
		
		List<Map.Entry<String, String>> inter  = FluentIterable.from(tags)
				.transform(new Function<String, Map.Entry<String, String>>() {
					@Override
					public Map.Entry<String, String> apply(String input) {
						try {
							// Parts are trimmed and empty ones dropped, so " size ~ 10 " reads as
							// size=10; only the first two parts count, so "a~b~c" reads as a=b; a
							// single-part tag throws NoSuchElementException on the second next()
							// and becomes null.
							Iterable<String> split = SPLITTER.trimResults().omitEmptyStrings().split(input);
							Iterator<String> iterator = split.iterator();
							String key = iterator.next();
							String value = iterator.next();
							return new AbstractMap.SimpleImmutableEntry<String, String>(key, value);
						} catch(Exception ignored) {
							return null;
						}
					}
				})
				.filter(new Predicate<Map.Entry<String,String>>() {
					@Override
					public boolean apply(Entry<String, String> input) {
						if (input != null) {
							return true;
						}
						return false;
					}
				})
				.toList();
		
		
		// ImmutableMap.Builder rejects duplicate keys in build(), so tags "k~1" and "k~2" on one
		// object make this method throw IllegalArgumentException.
		ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();
		for (Entry<String, String> entry : inter) {
			builder.put(entry);
		}
		return builder.build();
	}
	
	/**
	 * Runs the query built from the selection and returns each filing path of each hit, one Path
	 * per path the object reports; an empty or null map is rejected by generateQueryString before
	 * any query runs.
	 */
	@Override
	public List<Path> findDocuments(Map<String, List<String>> keyMultivaluePairs) throws IOException {
		sessionExistsPreCondition();
		
		final List<Path> paths = new LinkedList<>();
		final String queryString = generateQueryString(keyMultivaluePairs);
		log.debug("queryString={}", queryString);
		final ItemIterable<QueryResult> queryResults = openCMISSession.query(queryString, false);
		
		// Numbers results in the debug output only; it is not incremented when debug logging is
		// off.
		int i = 1;
		for (final QueryResult qr : queryResults) {
			if(log.isDebugEnabled()) {
				log.debug("{} \nobjectTypeId={}\nname={}\ncreatedBy={}\nobjectId={}\ncontentStreamFileName={}\ncontentStreamMimeType={}\ncontentStreamLengt={}",
						i++,
						qr.getPropertyByQueryName(PropertyIds.OBJECT_TYPE_ID).getFirstValue(),
						qr.getPropertyByQueryName(PropertyIds.NAME).getFirstValue(),
						qr.getPropertyByQueryName(PropertyIds.CREATED_BY).getFirstValue(),
						qr.getPropertyByQueryName(PropertyIds.OBJECT_ID).getFirstValue(),
						qr.getPropertyByQueryName(PropertyIds.CONTENT_STREAM_FILE_NAME).getFirstValue(),
						qr.getPropertyByQueryName(PropertyIds.CONTENT_STREAM_MIME_TYPE).getFirstValue(),
						qr.getPropertyByQueryName(PropertyIds.CONTENT_STREAM_LENGTH).getFirstValue()
						);
			}
			
			// Each hit is loaded again by its object id to read its filing paths; hits that are
			// not fileable add nothing.
			final CmisObject object = openCMISSession.getObject(qr.getPropertyByQueryName(PropertyIds.OBJECT_ID).getFirstValue().toString());
			if (object instanceof FileableCmisObject) {
				final FileableCmisObject fco = (FileableCmisObject) object;
				// a document may be filed in several folders
				final List<String> folders = fco.getPaths();
				if(folders != null) {
					for (String folder : folders) {
						paths.add(Paths.get(folder));
					}
				}
			}
		}
		
		return paths;
	}
	
	/**
	 * Builds one parenthesised group per key, joined by AND, with the key's values joined by OR
	 * inside it; keys are ordered case-insensitively and values by natural order, so equal
	 * selections give equal text. Example: {b=[y, x], a=[1]} yields SELECT * FROM cmis:document
	 * WHERE ( a ='1' ) AND ( b ='x' OR b ='y' ). Keys go in as property names unescaped; only
	 * values are escaped.
	 */
	final static String generateQueryString(final Map<String, List<String>> keyMultivaluePairs) {
		if(keyMultivaluePairs == null || keyMultivaluePairs.size() == 0) {
			throw new IllegalArgumentException("no selection criteria defined");
		}
		
		final List<Entry<String, List<String>>> entryList = new ArrayList<>(keyMultivaluePairs.entrySet());

		Collections.sort(entryList, new Comparator<Entry<String, List<String>>>() {
			@Override
			public int compare(Entry<String, List<String>> o1, Entry<String, List<String>> o2) {
				return o1.getKey().compareToIgnoreCase(o2.getKey());
			}
		});

		final StringWriter query = new StringWriter();
		query.append("SELECT * FROM cmis:document WHERE ");
		
		String conjonction = "";
		nextKey:
			for (Entry<String, List<String>> e : entryList) {
				// A key whose value list is null adds no group and no AND.
				if(e.getValue() == null) {
					continue nextKey;
				}
				query.append(conjonction);
				query.append('(');
				final List<String> list = e.getValue();
				// Sorts the caller's list in place, so an unmodifiable list throws
				// UnsupportedOperationException here.
				Collections.sort(list);
				// Before the first value the separator is one space, then "OR " after each value;
				// after the group it becomes " AND " for the next key.
				conjonction = " ";
				nextValue: 
					for (String value : list) {
						query.append(conjonction);
						query.append(e.getKey());
						query.append(" ='");
						query.append(escapeQueryValue(value));
						query.append("' ");
						conjonction = "OR ";
					}
				query.append(')');
				conjonction = " AND ";
			}
		query.flush();
		// The joining steps leave single spaces, as in the example above; a value keeps its own.
		return query.toString();
	}

	// escapes backslashes and single quotes for use inside a CMIS QL string literal
	private static String escapeQueryValue(String value) {
		if(value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added before quotes are not doubled
		// again: it's becomes it\'s and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Returns the paths of all documents below path, or below the root folder when path is null,
	 * descending into every subfolder. When path names a document, one Path is returned, made of
	 * its paths joined with "/"; an object that is neither document nor folder gives null, and a
	 * missing path raises IOException.
	 */
	@Override
	public List<Path> listDocuments(final Path path) throws IOException {
		sessionExistsPreCondition();
		
		List<Path> paths = new LinkedList<>();

		Folder folder = null;

		if(path == null) {
			folder = openCMISSession.getRootFolder();
		} else {
			final String pathAsString = path2absoluteSlashSeparatedString(path);
			final FileableCmisObject fileableCmisObject = getFileableCmisObject(pathAsString);
			if(fileableCmisObject instanceof Document) {
				final List<String> folders = ((Document) fileableCmisObject).getPaths();
				final Joiner joiner = Joiner.on("/").skipNulls();
				final String documentPath = joiner.join(folders);
				paths.add(Paths.get(documentPath));
				return paths;
			} else if(fileableCmisObject instanceof Folder) {
				folder = (Folder) fileableCmisObject;
			}
		}

		if(folder == null) {
			return null;
		}

		final RepoTreeWalker walker = new RepoTreeWalker(new FileVisitor<CmisObject>(){
			@Override
			public FileVisitResult preVisitDirectory(CmisObject dir, BasicFileAttributes attrs) throws IOException {
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFile(CmisObject file, BasicFileAttributes attrs) throws IOException {
				// The walker calls visitFile only for Document children, so this cast holds.
				final List<String> folders = ((Document) file).getPaths();
				
				final Joiner joiner = Joiner.on("/").skipNulls();
				final String pathAsString = joiner.join(folders);
				paths.add(Paths.get(pathAsString));
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFileFailed(CmisObject file,	IOException exc) throws IOException {
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult postVisitDirectory(CmisObject dir, IOException exc) throws IOException {
				return FileVisitResult.CONTINUE;
			}
		});
		walker.walk(folder);

		return paths;
	}

	/**
	 * Deletes the document at path, or each document anywhere below the folder at path while
	 * leaving the folders themselves in place. A null path or one with zero names, such as "/", is
	 * rejected before the session check.
	 */
	@Override
	public void deleteDocuments(final Path path) throws IOException {
		if( path == null || path.getNameCount() == 0 ) {
			throw new IllegalArgumentException("null or empty path parameter");
		}
		
		sessionExistsPreCondition();

		Folder folder = null;

		final String pathAsString = path2absoluteSlashSeparatedString(path);
		final FileableCmisObject fileableCmisObject = getFileableCmisObject(pathAsString);
		// delete(true) removes all versions of the document.
		if(fileableCmisObject instanceof Document) {
			((Document) fileableCmisObject).delete(true);
			log.info("'{}' document deleted!", fileableCmisObject.getName());
			return;
		} else if(fileableCmisObject instanceof Folder) {
			folder = (Folder) fileableCmisObject;
		}

		if(folder == null) {
			return;
		}

		final RepoTreeWalker walker = new RepoTreeWalker(new FileVisitor<CmisObject>(){
			@Override
			public FileVisitResult preVisitDirectory(CmisObject dir, BasicFileAttributes attrs) throws IOException {
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFile(CmisObject file, BasicFileAttributes attrs) throws IOException {
				if(file instanceof Document) {
					((Document) file).delete(true);
					log.info("'{}' document deleted!", file.getName());
				}
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFileFailed(CmisObject file,	IOException exc) throws IOException {
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult postVisitDirectory(CmisObject dir, IOException exc) throws IOException {
				return FileVisitResult.CONTINUE;
			}
		});
		walker.walk(folder);
	}
	
	/**
	 * Releases nothing; the session stays open after close.
	 */
	@Override
	public void close() throws IOException {
	}

	// ----------------------- Utility internal methods -----------------------------------

	private Session connectToEcmService(EcmService ecmService, Properties props) {
		// Connects with the uniqueName and secretKey properties, both required non-empty. When the
		// service reports no repository of that name, one is created as protected and
		// single-tenant with the secret key as its repository key, and the connection is tried
		// once more; a second failure propagates to the caller.
		Session session = null;

		String uniqueName = props.getProperty("uniqueName");
		String secretKey  = props.getProperty("secretKey");

		if (uniqueName == null || uniqueName.length()==0 || secretKey == null || secretKey.length()==0) {
			throw new IllegalStateException(
					"uniqueName (=" + uniqueName + ") or secretKey (=" + secretKey + ") properties null or empty. " +
							"Those are required to connect to the ECM service. " +
							"Check the \"/cmis-repository.properties\" file on the classpath");
		}
		try {
			session = ecmService.connect(uniqueName, secretKey);
			log.info("Found \"{}\" ECM repository", uniqueName);
		} catch (CmisObjectNotFoundException e) {
			log.info("Could not find an ECM repository with the name \"{}\", creating one.", uniqueName);

			final RepositoryOptions options = new RepositoryOptions();
			// Default repository will be created with the following options if no repository present
			options.setUniqueName(uniqueName);
			options.setRepositoryKey(secretKey);
			options.setVisibility(Visibility.PROTECTED);
			// Default repository will be only single tanent
			options.setMultiTenantCapable(false);

			ecmService.createRepository(options);

			session = ecmService.connect(uniqueName, secretKey);
		}

		// Repository details are fetched only when info logging is on, so this extra call is
		// skipped otherwise.
		if(log.isInfoEnabled()) {
			RepositoryInfo repositoryInfo = session.getRepositoryInfo();
			if (repositoryInfo == null) {
				log.warn("Failed to get repository info for \"{}\" ECM repository !", uniqueName);
			} else {
				log.info("Product Name: {}",          repositoryInfo.getProductName());
				log.info("Repository Id: {}",         repositoryInfo.getId());
				log.info("Root Folder Id: {}",        repositoryInfo.getRootFolderId());
			}
		}

		if (session == null) {
			throw new RuntimeException("Cannot connect to '"+uniqueName+"' ECM repository. " +
					"Repository session is null.");
		}
		return session;
	}

	private void sessionExistsPreCondition() throws IllegalStateException {
		if(openCMISSession==null) {
			throw new IllegalStateException("Cannot create or update document, no connection to repository.");
		}
	}

	/**
	 * Looks an object up by absolute repository path and narrows it to the requested type, turning
	 * a missing, null or wrongly typed object into an IOException whose message names the path.
	 */
	class Getter<T> {
		T get(String absolutePath, Class<T> clazz) throws IOException {
			CmisObject object = null;
			try {
				// The object found by path is handed to getObject, which loads it again by its id.
				object = openCMISSession.getObject(openCMISSession.getObjectByPath(absolutePath));
			} catch (CmisObjectNotFoundException e) {
				throw new IOException("'" + absolutePath + "' not found");
			}
			if(object==null) {
				throw new IOException("'" + absolutePath + "' is null");
			}
			if(!clazz.isInstance(object)) {
				throw new IOException("'" + absolutePath + "' is not an instance of " + clazz.getSimpleName());
			}
			T t = clazz.cast(object);
			log.debug("Found {} @ '{}'.", clazz.getSimpleName(), absolutePath);

			return t;
		}
	}
	private Document getDocument(String absolutePath) throws IOException {
		return new Getter<Document>().get(absolutePath, Document.class);
	}
	private FileableCmisObject getFileableCmisObject(String absolutePath) throws IOException {
		return new Getter<FileableCmisObject>().get(absolutePath, FileableCmisObject.class);
	}
	private CmisObject getCmisObject(String absolutePath) throws IOException {
		return new Getter<CmisObject>().get(absolutePath, CmisObject.class);
	}

	/**
	 * Returns the first child Folder whose name equals folderName exactly, else creates one; a
	 * document of that name is not a match.
	 */
	private static Folder getOrCreateFolder(Folder parentFolder, String folderName) throws IOException {
		Folder childFolder = null;

		final ItemIterable<CmisObject> children = parentFolder.getChildren();
		if (children.iterator().hasNext()) {
			for (CmisObject o : children) {
				if(o instanceof Folder && o.getName().equals(folderName)) {
					log.debug("Found '{}' folder.", folderName);
					return (Folder) o;
				}
			}
		}

		log.debug("'{}' folder not found, about to create...", folderName);
		Map<String, String> folderProps = new HashMap<String, String>();
		folderProps.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
		folderProps.put(PropertyIds.NAME, folderName);

		childFolder = parentFolder.createFolder(folderProps);
		log.info("'{}' folder created!", folderName);
		return childFolder;
	}

	/**
	 * Makes a path absolute and slash-separated for OpenCMIS lookups. Examples: docs/a.txt becomes
	 * /docs/a.txt; on Windows docs\a.txt becomes \docs\a.txt and then /docs/a.txt; an empty path
	 * becomes the root /.
	 */
	static String path2absoluteSlashSeparatedString(final Path path) {
		final String pathAsAStringBefore = path.toString();
		String pathAsAStringAfter = pathAsAStringBefore;
		final String separator = FileSystems.getDefault().getSeparator();

		// path must be absolute
		if(pathAsAStringAfter != null && (pathAsAStringAfter.length()==0 || !(pathAsAStringAfter.startsWith("\\") || pathAsAStringAfter.startsWith("/")))) {
			pathAsAStringAfter = separator + pathAsAStringAfter;
		}
		if(separator.equals("\\")) {
			// then OpenCMIS does not like backslash separator
			pathAsAStringAfter =  pathAsAStringAfter.replaceAll("\\\\", "/");
		}
		if(!pathAsAStringBefore.equals(pathAsAStringAfter)) {
			log.trace("Path parameter '{}' transformed to '{}'", pathAsAStringBefore, pathAsAStringAfter);
		}
		return pathAsAStringAfter;
	}

	/**
	 * Decodes UTF-8 line by line and ends each line with \n, so \r\n endings become \n and text
	 * without a final line break gains one: "a\r\nb" reads as "a\nb\n". The stream is closed
	 * through the reader.
	 */
	private static String utf8inputStream2String(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))){
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		}

		return sb.toString();
	}
	
	/**
	 * Shortens log previews: strings under 80 characters pass unchanged, longer ones keep 76
	 * characters plus " (…)", 80 in all; a string of exactly 80 characters is cut as well.
	 */
	private static String getMax80StringEndingWithEllipsisWhenNeeded(String s) {
		if(s.length() < 80) {
			return s;
		}
		return s.substring(0,76)+" (\u2026)";
	}

	// -------------------------------- Extra --------------------------- -----------------------

	private class RepoTreeWalker {
		/**
		 * Supplied by listDocuments or deleteDocuments; the walker passes null for each
		 * BasicFileAttributes and IOException argument and never calls visitFileFailed.
		 */
		final FileVisitor<? super CmisObject> visitor;
		private RepoTreeWalker(FileVisitor<? super CmisObject> visitor) {
			this.visitor = visitor;
		}
		/**
		 * Depth-first walk in the manner of Files.walkFileTree: a non-CONTINUE preVisitDirectory
		 * result is returned without visiting the folder, so SKIP_SUBTREE skips only that folder,
		 * while TERMINATE or null from a child ends the whole walk. SKIP_SIBLINGS stops this
		 * folder's loop but still runs postVisitDirectory, whose result the walk returns; children
		 * that are neither folders nor documents are ignored.
		 */
		FileVisitResult walk(Folder start) throws IOException {
			FileVisitResult preVisitDirectoryResult = visitor.preVisitDirectory(start, null);
			if (preVisitDirectoryResult != FileVisitResult.CONTINUE) {
				return preVisitDirectoryResult;
			}
			final ItemIterable<CmisObject> children = start.getChildren();
			if (children.iterator().hasNext()) {
				// The children are read to the end before any is visited: a visitor that deletes
				// would otherwise shift the pages still to be fetched, and skip their documents.
				for (CmisObject child : Lists.newArrayList(children)) {
					if(child instanceof Folder) {
						final FileVisitResult childFolderWalkResult = walk((Folder) child);
						if (childFolderWalkResult == null || childFolderWalkResult == TERMINATE) {
							return childFolderWalkResult;
						}
						if (childFolderWalkResult == SKIP_SIBLINGS) {
							break;
						}
					} else if(child instanceof Document) {
						final FileVisitResult visitFileResult = visitor.visitFile(child,null);
						if (visitFileResult == null || visitFileResult == TERMINATE) {
							return visitFileResult;
						}
						if (visitFileResult == SKIP_SIBLINGS) {
							break;
						}
					}
				}
			}
			return visitor.postVisitDirectory(start, null);
		}
	}
}
