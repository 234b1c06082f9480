/*
 * Stores, reads, tags, searches, lists and deletes documents in a CMIS repository reached through
 * an ECM service, addressing each document by a java.nio Path mapped onto repository folders. The
 * constructor opens one session, creating the repository when it is not found, and every public
 * method checks that session before using it. Paths are turned into '/'-separated absolute strings
 * and resolved through the inner Getter, while writes find or create the folder chain below the
 * root. Key/value properties are stored as '~'-joined strings in the multi-valued sap:tags
 * property. Folder listing and deletion share a depth-first walker driven by a FileVisitor.
 */
package net.veltano.neo.geppaequo.cmis;

import com.google.common.base.Charsets;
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

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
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

class ECMHelperImpl implements ECMHelper, Closeable {

	private final static Logger log = LoggerFactory.getLogger(ECMHelperImpl.class);

	/**
	 * The one session used by every call; it is set once in the constructor and is never null
	 * afterwards, because connectToEcmService throws instead of returning null.
	 */
	private final Session openCMISSession;
	
	/**
	 * Anything that is not an EcmService is rejected with IllegalArgumentException, and the
	 * connection is made right away, so a constructed instance always holds a session.
	 */
	public ECMHelperImpl(Object ecmService, Properties myProperties) {
		if ( ! (ecmService instanceof EcmService)) {
			throw new IllegalArgumentException();
		}
		this.openCMISSession = this.connectToEcmService((EcmService)ecmService, myProperties);
	}

	@Override
	public void createOrUpdateUTF8Document(Path path, String content) throws IOException {
		this.sessionExistsPreCondition();

		log.debug("createOrUpdateDocument | path: {}, content: {}", path, getMax80StringEndingWithEllipsisWhenNeeded(content));
		
		// The input stream is created once, so getInputStream returns the same
		// ByteArrayInputStream on every call and its bytes can be read only once. getLength is the
		// UTF-8 byte count, so "é" gives 2, not 1.
		ECMHelper.Stream stream = new ECMHelper.Stream() {
			final byte[] byteContent = content.getBytes(Charsets.UTF_8);
			final InputStream is = new ByteArrayInputStream(byteContent);
			@Override
			public String getMimeType() {
				// readUTF8Document looks for exactly the text charset=UTF-8 in the MIME type, so
				// changing this string stops such documents from being read back.
				return "text/plain; charset=UTF-8";
			}
			@Override
			public long getLength() {
				return byteContent.length;
			}
			@Override
			public InputStream getInputStream() {
				return is;
			}
		};
		this.createOrUpdateDocument(path, stream);
	}

    @Override
    public void createOrUpdateDocument(Path path, ECMHelper.Stream stream) throws IOException {
		
		this.sessionExistsPreCondition();

        // The stream object is only printed here and none of its bytes are consumed.
        log.debug("createOrUpdateDocument | path: {}, length: {}, mimetype: {}, stream: {}", path, stream.getLength(), stream.getMimeType(), stream.getInputStream());

        Folder rootFolder = this.openCMISSession.getRootFolder();
        if (rootFolder == null) {
        	throw new IOException("No root folder ?!");
		}

        // Every name but the last is a folder, found or created in turn from the root. For
        // a/b/c.txt the count is 3, so folders a and then b are ensured, and c.txt is the document
        // name.
        int nameCount = path.getNameCount();
		Folder folder = rootFolder;
		for (int i = 0; i < nameCount-1; i++) {
			folder = getOrCreateFolder(folder, path.getName(i).toString());
		}

		String fileName = path.getFileName().toString();
		// The content stream is built before the existence check so the same one serves both
		// update and create; a null MIME type falls back to application/octet-stream.
		ContentStream contentStream = openCMISSession.getObjectFactory().createContentStream(fileName, 
				stream.getLength(), 
				(stream.getMimeType()!=null)?stream.getMimeType():"application/octet-stream", 
				stream.getInputStream());

        // do we need to update ?
        ItemIterable<CmisObject> children = folder.getChildren();
        if (children.iterator().hasNext()) {
        	// Only a Document with exactly the same name counts, so a folder named like the file
        	// is passed over. The true flag overwrites the existing content.
        	for (CmisObject o : children ) {
                if (o instanceof Document && o.getName().equals(fileName)) {
                    Document document = (Document) o;
                    document.setContentStream(contentStream, true);
                    log.info("Document at path '{}' found and updated!", path.toString());
                    return;
                }
        	}
        }

        // we do need to create
		Map<String, Object> properties = new HashMap<>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		properties.put(PropertyIds.NAME, fileName);
		// VersioningState.NONE creates the document as non-versionable.
		folder.createDocument(properties, contentStream, VersioningState.NONE);
        log.info("Document at path '{}' created!", path.toString());
    }
	
	@Override
	public String readUTF8Document(Path path) throws IOException {

		this.sessionExistsPreCondition();
		
		Stream stream = getDocumentStream(path);
		
		// An empty document returns "" before any MIME type check, so it is accepted whatever its
		// type.
		if (stream.getLength()==0) {
			return "";
		} else if (stream.getMimeType()!=null && stream.getMimeType().indexOf("charset=UTF-8")!=-1) {
			try (
					InputStream inputStream = stream.getInputStream();
			) {
		    	// Lines are rejoined with a newline after each one, so the content "a\r\nb" is
		    	// returned as "a\nb\n": line endings are normalized and a trailing newline is
		    	// added.
		    	String content = utf8inputStream2String(inputStream);
        		log.info("Document read! path: {}, content: {}", path.toString(), getMax80StringEndingWithEllipsisWhenNeeded(content));
				return content;
			}
			
		} else {
			throw new RuntimeException("not an UTF8 document: "+path.toString());
		}		
	}

	@Override
    public Stream getDocumentStream(Path path) throws IOException {

		this.sessionExistsPreCondition();
		
		// Throws IOException when nothing is at the path or the object there is not a Document.
		String pathAsString = path2absoluteSlashSeparatedString(path);
		Document document = getDocument(pathAsString);
		
		final ContentStream contentStream = document.getContentStream();

		// Each method delegates to the ContentStream fetched above; nothing is buffered here.
		return new Stream() {
			@Override
			public String getMimeType() {
				return contentStream.getMimeType();
			}
			@Override
			public long getLength() {
				return contentStream.getLength();
			}
			@Override
			public InputStream getInputStream() {
				return contentStream.getStream();
			}
		};
    }

	/**
	 * Encodes a property as key~value inside the sap:tags list; readProperties splits on the same
	 * character.
	 */
	private final static Joiner JOINER = Joiner.on('~');
	private final static Splitter SPLITTER = Splitter.on('~');

    @Override
    public void updateProperties(Path path, final Map<String, String> properties) throws IOException {

		this.sessionExistsPreCondition();
		
		String pathAsString = path2absoluteSlashSeparatedString(path);
		CmisObject cmisobject = getCmisObject(pathAsString);
		
        // Each map entry becomes one tag string, so color=red gives "color~red". skipNulls drops a
        // null value and leaves "color", which readProperties later discards because it has no
        // value.
        List<String> tags = Lists.newArrayList(Iterables.transform(properties.entrySet(), new Function<Entry<String, String>, String>() {
			@Override
			public String apply(Entry<String, String> input) {
				return JOINER.skipNulls().join(input.getKey(), input.getValue());
			}
		}));
        
		// The whole list is sent as one multi-valued property, so the tags written are exactly the
		// entries of the given map.
		Map<String, Object> sapTags = new HashMap<String, Object>();
		sapTags.put("sap:tags", tags);
		
		// if the object already has sap:tags values the previous one are lost !!!!
		cmisobject.updateProperties(sapTags);
    }    

    @Override
	public Map<String, String> readProperties(Path path) throws IOException {

		this.sessionExistsPreCondition();
		
		String pathAsString = path2absoluteSlashSeparatedString(path);
    	CmisObject cmisobject = getCmisObject(pathAsString);
		// A missing sap:tags property or an empty list yields an immutable empty map.
		Property<List<String>> property = cmisobject.getProperty("sap:tags");
		if (property==null) {
			return Collections.emptyMap();
		}
		List<String> tags = property.getValue();
		if (tags==null || tags.size()==0) {
			return Collections.emptyMap();
		}

		List<Entry<String, String>> inter = FluentIterable.from(tags)
			.transform(new Function<String, Entry<String, String>>() {
			@Override
			public Entry<String, String> apply(String input) {
				try {
					// Parts are trimmed, empty parts are dropped, and only the first two are used,
					// so " color ~ red ~x" gives key color and value red. A string with fewer than
					// two parts makes next() throw; that entry becomes null and the filter below
					// removes it.
					Iterable<String> split = SPLITTER.trimResults().omitEmptyStrings().split(input);
					Iterator<String> iterator = split.iterator();
					String key = iterator.next();
					String value = iterator.next();
					return new AbstractMap.SimpleImmutableEntry<String, String>(key, value);
				} catch (Exception ignored) {
					return null;
				}
			}
		}).filter(new Predicate<Entry<String, String>>() {
			@Override
			public boolean apply(Entry<String, String> input) {
				return input != null;
			}
		}).toList();
		
		// build() throws IllegalArgumentException when two tags share a key after trimming, for
		// example "a~1" and "a ~2".
		ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();
		for (Entry<String, String> entry : inter) {
			builder.put(entry);
		}
		return builder.build();
	}
	
	@Override
	public List<Path> findDocuments(Map<String, List<String>> keyMultivaluePairs) throws IOException {

		this.sessionExistsPreCondition();

		List <Path> paths = new LinkedList<Path>();
		
    	String queryString = generateQueryString(keyMultivaluePairs);

    	log.debug("queryString={}", queryString);

		// false restricts the search to the latest versions only.
		ItemIterable<QueryResult> queryResults = this.openCMISSession.query(queryString, false);

		// i numbers results in the debug output only, and it advances only while debug logging is
		// on.
		int i = 1;
		for(QueryResult qr: queryResults) {
			if (log.isDebugEnabled()) {
				log.debug(
					(i++)+" \n"
					+"objectTypeId="+qr.getPropertyByQueryName(PropertyIds.OBJECT_TYPE_ID).getFirstValue()+"\n"
					+"name="+qr.getPropertyByQueryName(PropertyIds.NAME).getFirstValue()+"\n"
					+"createdBy="+qr.getPropertyByQueryName(PropertyIds.CREATED_BY).getFirstValue()+"\n"
					+"objectId="+qr.getPropertyByQueryName(PropertyIds.OBJECT_ID).getFirstValue()+"\n"
					+"contentStreamFileName="+qr.getPropertyByQueryName(PropertyIds.CONTENT_STREAM_FILE_NAME).getFirstValue()+"\n"
					+"contentStreamMimeType="+qr.getPropertyByQueryName(PropertyIds.CONTENT_STREAM_MIME_TYPE).getFirstValue()+"\n"
					+"contentStreamLengt="+qr.getPropertyByQueryName(PropertyIds.CONTENT_STREAM_LENGTH).getFirstValue()
				);
			}
            // Each hit is loaded again by its object id. A document filed in several folders adds
            // one Path per folder path, and objects that are not fileable add nothing.
            CmisObject object = this.openCMISSession.getObject(qr.getPropertyByQueryName(PropertyIds.OBJECT_ID).getFirstValue().toString());
            if (object instanceof FileableCmisObject) {
               List<String> objectPaths = ((FileableCmisObject)object).getPaths();
               if (objectPaths != null) {
            	   for (String objectPath : objectPaths)
					paths.add(Paths.get(objectPath));
			   }
            }
		}

  		return paths;
	}

	/**
	 * Builds a CMIS query that ANDs one parenthesized OR group per key. Keys are sorted
	 * case-insensitively and each value list is sorted in place, so the caller's lists are
	 * reordered and the same criteria always give the same string. For example, {b=[y,x], a=[1]}
	 * gives SELECT * FROM cmis:document WHERE ( a ='1' ) AND ( b ='x' OR b ='y' ).
	 */
	static String generateQueryString(Map<String, List<String>> keyMultivaluePairs) {
		if (keyMultivaluePairs == null || keyMultivaluePairs.size() == 0) {
			throw new IllegalArgumentException("no selection criteria defined");
		}
    	List<Entry<String, List<String>>> entryList = new ArrayList<Entry<String, List<String>>>(keyMultivaluePairs.entrySet());
    	Collections.sort(entryList, new Comparator<Entry<String,List<String>>>() {
			public int compare(Entry<String, List<String>> o1, Entry<String, List<String>> o2) {
				return o1.getKey().compareToIgnoreCase(o2.getKey());
			}});
    	StringWriter query = new StringWriter();
    	query.append("SELECT * FROM cmis:document WHERE ");
    	// Holds the text placed before the next group or value: a space at the start of each
    	// group, then OR between values, then AND before the following group.
    	String conjonction = " ";
    	for (Entry<String, List<String>> e : entryList) {
			// Entries whose value list is null are left out of the query.
			if (e.getValue() == null || e.getValue().indexOf(':') == 0) {
				continue;
			}
			query.append(conjonction);
			query.append('(');
			List<String> list = e.getValue();
			Collections.sort(list);
			conjonction = " ";
			for (String value : list) {
				query.append(conjonction);
				// Keys go into the query as given; only the values pass through
				// escapeQueryLiteral.
				query.append(e.getKey());
				query.append(" ='");
				query.append(escapeQueryLiteral(value));
				query.append("' ");
				conjonction = " OR ";
			}
			query.append(')');
			conjonction = " AND ";
		}
    	query.flush();
    	// The building steps produce doubled spaces, such as after WHERE and before OR; one pass
    	// of replaceAll collapses each pair to a single space.
    	return query.toString().replaceAll("  ", " ");
    }

	// escapes backslashes and single quotes inside a CMIS query string literal
	private static String escapeQueryLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the backslash added before each quote is not
		// doubled again: it's becomes it\'s, and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public List<Path> listDocuments(Path path) throws IOException {

		this.sessionExistsPreCondition();
		
		final List <Path> paths = new LinkedList<Path>();
		Folder folder = null;
		// A null path lists every document under the root folder.
		if(path == null) {
			folder = this.openCMISSession.getRootFolder();
		}
		else {
			String pathAsString = path2absoluteSlashSeparatedString(path);
			FileableCmisObject fileableCmisObject = getFileableCmisObject(pathAsString);
			if (fileableCmisObject instanceof Document) {
				// The document's repository paths are joined with '/'. For a document filed in one
				// folder this is just its own path, and that single Path is returned.
				List<String> folders = ((Document)fileableCmisObject).getPaths();

				Joiner joiner = Joiner.on("/").skipNulls();
				String documentPath = joiner.join(folders);
				paths.add(Paths.get(documentPath));

				return paths;
			}
			else if (fileableCmisObject instanceof Folder) {
				folder = (Folder)fileableCmisObject;
			}
		}
		// A fileable object that is neither a Document nor a Folder leaves folder null, and the
		// method then returns null rather than a list.
		if (folder == null) {
			return  null;
		}

		RepoTreeWalker walker = new RepoTreeWalker(new FileVisitor<CmisObject>() {
			
			@Override
			public FileVisitResult preVisitDirectory(CmisObject dir, BasicFileAttributes attrs) throws IOException {
				return FileVisitResult.CONTINUE;
			}
			
			@Override
			public FileVisitResult visitFile(CmisObject file, BasicFileAttributes attrs) throws IOException {
				// The walker calls visitFile only for Document children, so this cast holds.
				List<String> folders = ((Document)file).getPaths();
				Joiner joiner = Joiner.on("/").skipNulls();
				String pathAsString = joiner.join(folders);
				paths.add(Paths.get(pathAsString));
				return FileVisitResult.CONTINUE;
			}
			
			@Override
			public FileVisitResult visitFileFailed(CmisObject file, IOException exc) throws IOException {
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
	
	@Override
	public void deleteDocuments(Path path) throws IOException {

		// This check runs before the session check, so an empty path or a bare root such as /
		// always gives IllegalArgumentException.
		if(path == null || path.getNameCount()==0) {
			throw new IllegalArgumentException("null or empty path parameter");
		}

		this.sessionExistsPreCondition();
		
		Folder folder = null;
		String pathAsString = path2absoluteSlashSeparatedString(path);
		FileableCmisObject fileableCmisObject = getFileableCmisObject(pathAsString);
		if (fileableCmisObject instanceof Document) {
			Document document = (Document)fileableCmisObject;
			// true deletes all versions of the document.
			document.delete(true);
			log.info("'{}' document deleted!", fileableCmisObject.getName());
			return;
		}
		else if (fileableCmisObject instanceof Folder) {
			folder = (Folder)fileableCmisObject;
		}
		
		// A fileable object that is neither a Document nor a Folder is left untouched.
		if (folder == null) {
			return;
		}

		// Only documents are deleted: every folder in the subtree, including the given one, stays
		// in place with no documents left in it.
		RepoTreeWalker walker = new RepoTreeWalker(new FileVisitor<CmisObject>() {
			
			@Override
			public FileVisitResult preVisitDirectory(CmisObject dir, BasicFileAttributes attrs) throws IOException {
				return FileVisitResult.CONTINUE;
			}
			
			@Override
			public FileVisitResult visitFile(CmisObject file, BasicFileAttributes attrs) throws IOException {
				if (file instanceof Document) {
					Document document = (Document)file;
					document.delete(true);
					log.info("'{}' document deleted!", file.getName());
				}
				return FileVisitResult.CONTINUE;
			}
			
			@Override
			public FileVisitResult visitFileFailed(CmisObject file, IOException exc) throws IOException {
				return FileVisitResult.CONTINUE;			
			}
			
			@Override
			public FileVisitResult postVisitDirectory(CmisObject dir, IOException exc) throws IOException {
				return FileVisitResult.CONTINUE;
			}
		});

		walker.walk(folder);
	}

	@Override
	public void close() throws IOException {
		
	}

	/**
	 * uniqueName and secretKey are read from the given properties, and both must be non-empty or
	 * IllegalStateException is thrown before any connection attempt.
	 */
	private Session connectToEcmService(EcmService ecmService, Properties props) {
		Session session = null;
		
		String uniqueName = props.getProperty("uniqueName");
		String secretKey = props.getProperty("secretKey");
		if (uniqueName == null || uniqueName.length() == 0 || secretKey == null || secretKey.length() == 0) {
			throw new IllegalStateException(
					"uniqueName (=" + uniqueName +
					") or secretKey (=" + secretKey +
					") properties null or empty. Those are required to connect to the ECM service. Check the \"/cmis-repository.properties\" file on the classpath"
					);
		}
		
		try {
			session = ecmService.connect(uniqueName, secretKey);

			log.info("Found \"{}\" ECM repository", uniqueName);

		} catch (CmisObjectNotFoundException e) {
			
			// A not-found error on connect is treated as a missing repository. One is created with
			// the same name and key, protected visibility and no multi-tenancy, and then connected
			// again. Any other error from connect propagates.
			log.info("Could not find an ECM repository with the name \"{}\", creating one.", uniqueName);

			// Create
			RepositoryOptions options = new RepositoryOptions();
			options.setUniqueName(uniqueName);
			options.setRepositoryKey(secretKey);
			options.setVisibility(RepositoryOptions.Visibility.PROTECTED);
			options.setMultiTenantCapable(false);
			
			ecmService.createRepository(options);

			session = ecmService.connect(uniqueName, secretKey);

		}
		// Repository details are fetched only when info logging is on, so this extra call is
		// skipped otherwise.
		if (log.isInfoEnabled()) {
			RepositoryInfo repositoryInfo = session.getRepositoryInfo();
			if (repositoryInfo == null) {
				log.warn("Failed to get repository info for \"{}\" ECM repository !", uniqueName);
			} else {
				log.info("Product Name: {}", repositoryInfo.getProductName());
				log.info("Repository Id: {}", repositoryInfo.getId());
				log.info("Root Folder Id: {}", repositoryInfo.getRootFolderId());
			}
		}
		if (session == null) {
			throw new RuntimeException("Cannot connect to '"+uniqueName+"' ECM repository. Repository session is null.");
		}
		
		return session;
	}

	/**
	 * Called first by the public methods so that a missing session fails with
	 * IllegalStateException before any repository call is made.
	 */
	private void sessionExistsPreCondition() throws IllegalStateException {
		if (this.openCMISSession == null) {
			throw new IllegalStateException("Cannot create or update document, no connection to repository.");
		}
	}
	
	/**
	 * Resolves a path to an object of the requested type and turns not-found, null and wrong-type
	 * results into IOException, so callers deal with a single checked error.
	 */
	class Getter<T> {
        /**
         * @param absolutePath a '/' separated absolute path (starts with '/')
         */
        @SuppressWarnings("unchecked")
		T get(String absolutePath, Class<T> clazz) throws IOException {
        	Object object = null;
			try {
				// getObjectByPath finds the object, which is then passed to getObject as its id so
				// the object is loaded again by that id.
				object = openCMISSession.getObject(
	    				openCMISSession.getObjectByPath(absolutePath));
			} catch (CmisObjectNotFoundException e) {
				throw new IOException("No object @ '"+absolutePath+ "'", e);
			}
			if (object == null) {
				throw new IOException("null object @ '"+absolutePath+ "'");
	    	}
	        if (!clazz.isInstance(object)) {
	        	throw new IOException("Object @ '"+absolutePath+ "}' is not an instance of  "+clazz.getSimpleName()+".");
	        }
			// The cast holds because isInstance was checked just above.
			T t = (T) object;
			log.debug("Found {} @ '{}'.", clazz.getSimpleName(), absolutePath);
			return t;
        }
	}
	
	private Document getDocument(String absolutePath) throws IOException {
		return new Getter<Document>()
				.get(absolutePath, Document.class);
	}
	private FileableCmisObject getFileableCmisObject(String absolutePath) throws IOException {
		return new Getter<FileableCmisObject>()
				.get(absolutePath, FileableCmisObject.class);
	}
	private CmisObject getCmisObject(String absolutePath) throws IOException {
		return new Getter<CmisObject>()
				.get(absolutePath, CmisObject.class);
	}

	/**
	 * Looks for a child Folder whose name matches exactly, case-sensitively, and creates one only
	 * when none matches. A Document with the same name does not count, so a folder is then created
	 * beside it.
	 */
	private static Folder getOrCreateFolder(Folder parentFolder, String folderName) throws IOException {

		Folder childFolder = null;

		ItemIterable<CmisObject> children = parentFolder.getChildren();
		if (children.iterator().hasNext()) {
			for (CmisObject cmisObject : children) {
				if (cmisObject instanceof Folder && cmisObject.getName().equals(folderName)) {
					log.debug("Found '{}' folder.", folderName);
					return (Folder) cmisObject;
				}
			}
		}
		log.debug("'{}' folder not found, about to create...", folderName);
		Map<String, String> folderProps = new HashMap<>();
		folderProps.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
		folderProps.put(PropertyIds.NAME, folderName);
		childFolder = parentFolder.createFolder(folderProps);
		log.info("'{}' folder created!", folderName);

		return childFolder;
	}

	/**
	 * Prefixes the platform separator when the string is empty or starts with neither a slash nor
	 * a backslash, then turns backslashes into slashes on Windows. For example, a/b on Unix gives
	 * /a/b; a\b on Windows gives \a\b and then /a/b; an empty path gives the separator alone.
	 */
	static String path2absoluteSlashSeparatedString(Path path) {
		final String pathAsAStringBefore = path.toString();
		String pathAsAStringAfter = pathAsAStringBefore;
		String separator = FileSystems.getDefault().getSeparator();
		if (pathAsAStringAfter != null && (pathAsAStringAfter.length() == 0 || ( !pathAsAStringAfter.startsWith("\\") && !pathAsAStringAfter.startsWith("/") ) ) ) {
			pathAsAStringAfter = separator + pathAsAStringAfter; // making sure that we are dealing with absolute paths
		}
		if (separator.equals("\\")) {
			// replaceAll takes a regular expression, so this four-backslash literal matches a
			// single backslash.
			pathAsAStringAfter = pathAsAStringAfter.replaceAll("\\\\", "/");
		}
		if (!pathAsAStringBefore.equals(pathAsAStringAfter)) {
			log.trace("Path parameter '{}' transformed to '{}'", pathAsAStringBefore, pathAsAStringAfter);
		}
		return pathAsAStringAfter;
	}
	
    /**
     * method to convert InputStream to String
     */
    private static String utf8inputStream2String(InputStream inputStream) throws IOException{
        StringBuilder stringBuilder = new StringBuilder();
        try (
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        ) {
        	String line = null;
        	while ((line = bufferedReader.readLine()) != null) {
        		stringBuilder.append(line);
        		stringBuilder.append("\n");
        	}
        }
        return stringBuilder.toString();
    }
    
    private static String getMax80StringEndingWithEllipsisWhenNeeded(String content) {
    	String sample;
		// Strings under 80 characters pass unchanged. Longer ones keep 76 characters plus the
		// 4-character marker, so a 100-character string logs as exactly 80.
		if (content.length()<80) {
			sample=content;
		} else {
			sample = content.substring(0, 76)+" (…)";
		}
		return sample;
    }
	
    private static final char SEPARATOR = '~';

    /**
     * Walks a repository folder tree depth-first, handing folders and documents to a FileVisitor
     * in the manner of Files.walkFileTree.
     */
    private class RepoTreeWalker {

        final FileVisitor<? super CmisObject> visitor;

        private RepoTreeWalker(FileVisitor<? super CmisObject> visitor) {
            this.visitor = visitor;
        }

        /**
         * Walks the given Folder
         */
        FileVisitResult walk(Folder start) throws IOException {
            // Attributes are passed as null. Any result other than CONTINUE, such as SKIP_SUBTREE,
            // returns at once without visiting children or calling postVisitDirectory.
            FileVisitResult preVisitDirectoryResult = this.visitor.preVisitDirectory(start, null);
            if ( preVisitDirectoryResult != FileVisitResult.CONTINUE) {
                return preVisitDirectoryResult;
            }

            ItemIterable<CmisObject> children = start.getChildren();
            if (children.iterator().hasNext()) {
                for (CmisObject o : children) {
                    if (o instanceof Folder) {
                        // Subfolders are walked fully before later siblings. TERMINATE or null
                        // stops the whole walk and is passed up; SKIP_SIBLINGS ends this folder's
                        // loop, but its postVisitDirectory still runs.
                        FileVisitResult childFolderWalkResult = walk((Folder) o);
                        if (childFolderWalkResult == null || childFolderWalkResult == FileVisitResult.TERMINATE) {
                            return childFolderWalkResult;
                        } if (childFolderWalkResult == FileVisitResult.SKIP_SIBLINGS) {
                            break;
                        }
                    } else if (o instanceof Document) {
                        FileVisitResult visitFileResult = this.visitor.visitFile(o, null);
                        if (visitFileResult == null || visitFileResult == FileVisitResult.TERMINATE) {
                            return visitFileResult;
                        } else if (visitFileResult == FileVisitResult.SKIP_SIBLINGS) {
                            break;
                        }
                    }
                }
            }
            // The result of postVisitDirectory becomes this folder's result for its parent.
            return this.visitor.postVisitDirectory(start, null);
        }
    }

}
