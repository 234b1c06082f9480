/*
 * Resolves Maven-style coordinates and a version range or keyword to one concrete artifact version
 * through Aether, and returns it as JSON with a Location header that points at the file in the
 * repository that supplied it. resolve turns path parameters into a call to legacy. legacy hands
 * the coordinates to VersionRangeResolverImpl, which checks them with parseVersionRange, queries
 * the repositories a Booter opens, and records the winning repository in a RepositoryHolder.
 * legacy then reads that holder to build the download URI, and turns each kind of failure into a
 * JSON ExceptionInfo with a matching HTTP status.
 */
package net.veltano.neo.quintessence.jaxrs;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.veltano.neo.quintessence.aether.Booter;

import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.VersionRangeRequest;
import org.eclipse.aether.resolution.VersionRangeResolutionException;
import org.eclipse.aether.resolution.VersionRangeResult;
import org.eclipse.aether.resolution.VersionRequest;
import org.eclipse.aether.resolution.VersionResolutionException;
import org.eclipse.aether.resolution.VersionResult;
import org.eclipse.aether.version.Version;

/**
 * One instance serves every request, so its fields are shared across concurrent calls.
 */
@Singleton
@Path("v1")
public class Resource {

	/**
	 * Answers GET on the v1 root with a fixed plain-text body, so a caller can check that the
	 * service responds.
	 */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response ping() {
		return Response.ok().entity("aether-api is here").build();
	}

	@GET
	@Path("/repositories/{repositoryId: .+}/groups/{groupId: .+}/artifacts/{artifactId: .+}/versions/{versionRange: .+}/extensions/{extension: .+}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response resolve(
			@Context HttpServletResponse httpServletResponse,
			@PathParam("repositoryId") String repositoryId,
			@PathParam("groupId") String groupId,
			@PathParam("artifactId") String artifactId,
			@PathParam(value = "versionRange") String versionRange,
			@PathParam("extension") String extension) {

		// Wraps the single repository id in a list and passes no classifier or packaging, so this
		// path form gets the same resolution and error mapping as the query form. A missing range
		// becomes "[,)", which parseVersionRange turns into two empty bounds, so it takes the
		// range branch.
		return legacy(
				httpServletResponse,
				Arrays.asList(repositoryId),
				groupId,
				artifactId,
				versionRange == null ? "[,)" : versionRange,
				extension,
				null,
				null);
	}

	/**
	 * Error body for every non-200 answer from legacy; JAXB exposes it through the three public
	 * getters as status, message and description.
	 */
	@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
	@XmlRootElement
	public class ExceptionInfo {
		private int status;
		private String msg;
		private String desc;

		public ExceptionInfo(int status, String msg, String desc) {
			this.status = status;
			this.msg = msg;
			this.desc = desc;
		}

		@XmlElement
		public int getStatus() {
			return status;
		}

		@XmlElement
		public String getMessage() {
			return msg;
		}

		@XmlElement
		public String getDescription() {
			return desc;
		}
	}

	/**
	 * Carries a description next to the message; legacy turns it into a 422 whose description
	 * field holds that text.
	 */
	static class MyIllegalArgumentException extends IllegalArgumentException {
		private static final long serialVersionUID = 8668098471962316302L;
		private final String description;

		MyIllegalArgumentException(String message, String description) {
			super(message);
			this.description = description;
		}

		String getDescription() {
			return description;
		}
	}

	/**
	 * Holds no fields, so concurrent requests on the singleton can share it.
	 */
	VersionRangeResolverImpl versionRangeResolver = new VersionRangeResolverImpl();

	@GET
	@Path("/legacy")
	@Produces(MediaType.APPLICATION_JSON)
	public Response legacy(
			@Context HttpServletResponse httpServletResponse,
			@QueryParam("r") List<String> repositories,
			@QueryParam("g") String groupId,
			@QueryParam("a") String artifactId,
			@QueryParam(value = "v") String versionRange,
			@QueryParam("e") String extension,
			@QueryParam("c") String classifier,
			@QueryParam("p") String packaging) {
		try {
			// Filled in by resolve below as an out-parameter; it is read only after resolve
			// returns.
			RepositoryHolder repositoryHolder = new RepositoryHolder();

			Artifact artifact = versionRangeResolver.resolve(
					repositories,
					groupId,
					artifactId,
					classifier,
					extension,
					versionRange,
					repositoryHolder);

			// The base URL comes from the repository that resolve matched to the winning version.
			String downloadURI = buildDownloadURI(
					URI.create(repositoryHolder.remoteRepository.getUrl()),
					artifact);
			// Set on the raw servlet response because the Response built next carries only the
			// artifact entity.
			httpServletResponse.setHeader("Location", downloadURI);

			return Response.ok().entity(artifact).build();
		} catch (MyIllegalArgumentException iae) {
			// Bad or missing input maps to 422, with the exception's description passed through.
			return Response.status(422)
					.entity(new ExceptionInfo(422, iae.getMessage(), iae.getDescription()))
					.type(MediaType.APPLICATION_JSON)
					.build();
		} catch (VersionRangeResolutionException vrre) {
			// No version in the range, and no metadata-named version (the next branch), both map
			// to 404 with no description.
			return Response.status(404)
					.entity(new ExceptionInfo(404, vrre.getMessage(), null))
					.type(MediaType.APPLICATION_JSON)
					.build();
		} catch (VersionResolutionException vre) {
			return Response.status(404)
					.entity(new ExceptionInfo(404, vre.getMessage(), null))
					.type(MediaType.APPLICATION_JSON)
					.build();
		} catch (Throwable t) {
			// Anything else, including checked exceptions from buildDownloadURI, maps to 500 with
			// only the message.
			return Response.status(500)
					.entity(new ExceptionInfo(500, t.getMessage(), null))
					.type(MediaType.APPLICATION_JSON)
					.build();
		}
	}

	/**
	 * Lets resolve report which repository supplied the version along with the returned artifact:
	 * first the id, then the matching RemoteRepository.
	 */
	public class RepositoryHolder {
		public String repositoryId;
		public RemoteRepository remoteRepository;
	}

	static class VersionRangeResolverImpl {

		/**
		 * Checks the coordinates, resolves a keyword or snapshot through resolveVersion or a range
		 * through resolveVersionRange, and returns an artifact with the concrete version found. A
		 * snapshot gets a second lookup for its concrete version. Fills repositoryHolder on
		 * success.
		 */
		public Artifact resolve(
				List<String> repositories,
				String groupId,
				String artifactId,
				String classifier,
				String extension,
				String versionRange,
				RepositoryHolder repositoryHolder)
				throws IOException, VersionRangeResolutionException, VersionResolutionException {

			Artifact artifact = new DefaultArtifact(groupId, artifactId, classifier, extension, versionRange);
			// Whitespace-only coordinates count as missing, as do an empty repository list and an
			// empty version range.
			if (repositories.size() == 0
					|| StringUtils.isEmpty(artifact.getGroupId())
					|| StringUtils.isEmpty(artifact.getArtifactId())
					|| StringUtils.isEmpty(artifact.getVersion())) {
				throw new MyIllegalArgumentException("at least one of [ group id | artifact id | version range | repository ] is missing.", null);
			}
			// Used only to pick the branch below; a malformed range throws here, before any Booter
			// is created.
			String[] bounds = parseVersionRange(artifact.getVersion());
			Artifact ret = artifact;
			// Try-with-resources closes the Booter on return and on every exception.
			try (Booter booter = new Booter();) {
				RepositorySystem system = booter.newRepositorySystem();
				RepositorySystemSession session = booter.newRepositorySystemSession(system);

				VersionRangeRequest rangeRequest = new VersionRangeRequest();
				rangeRequest.setArtifact(artifact);
				List<RemoteRepository> newRepositories = booter.newRepositories(system, session);

				if (repositories == null || repositories.size() == 0) {
					rangeRequest.setRepositories(newRepositories);
				}

				// Only repositories whose id the caller named are queried, in the order
				// newRepositories lists them.
				for (RemoteRepository remoteRepository : newRepositories) {
					if (repositories.contains(remoteRepository.getId()))
						rangeRequest.addRepository(remoteRepository);
				}

				String newestVersion;
				// LATEST, RELEASE and SNAPSHOT versions are no range: the repositories' metadata name the version.
				if (bounds[1].equals(StringUtils.trimToEmpty(artifact.getVersion()))) {
					VersionResult versionResult = system.resolveVersion(session, new VersionRequest(artifact, rangeRequest.getRepositories(), null));
					// A null repository means no queried repository supplied the version, which
					// becomes a 404 in legacy.
					if (versionResult.getRepository() == null) {
						throw new VersionResolutionException(versionResult);
					}
					newestVersion = versionResult.getVersion();
					repositoryHolder.repositoryId = versionResult.getRepository().getId();
				} else {
					VersionRangeResult rangeResult = system.resolveVersionRange(session, rangeRequest);

					@SuppressWarnings("unused")
					Version lowestVersion = rangeResult.getLowestVersion();
					// An empty range result has no highest version and also ends as a 404.
					if (rangeResult.getHighestVersion() == null) {
						throw new VersionRangeResolutionException(rangeResult);
					}
					newestVersion = rangeResult.getHighestVersion().toString();
					// Records the repository that holds the highest version, not just any
					// repository that was queried.
					repositoryHolder.repositoryId = rangeResult.getRepository(rangeResult.getHighestVersion()).getId();
				}

				// Maps the id back to a RemoteRepository with a URL; if ids repeat, the last match
				// wins, and if none matches the field stays null.
				for (RemoteRepository found : newRepositories) {
					if (found.getId().equals(repositoryHolder.repositoryId)) {
						repositoryHolder.remoteRepository = found;
					}
				}

				String resolvedSnapshotVersion = null;
				if (newestVersion.endsWith("SNAPSHOT")) { // unique "x.y.z..-{timestamp}-{buildNumber}"
					VersionRequest versionRequest = new VersionRequest();
					// Rebuilt because artifact still carries the range or keyword; the second
					// request asks the one winning repository about the concrete snapshot version.
					ret = new DefaultArtifact(
							artifact.getGroupId(),
							artifact.getArtifactId(),
							artifact.getClassifier(),
							artifact.getExtension(),
							newestVersion);
					versionRequest.setArtifact(ret);
					versionRequest.addRepository(repositoryHolder.remoteRepository);
					VersionResult versionResult = system.resolveVersion(session, versionRequest);
					resolvedSnapshotVersion = versionResult.getVersion();
				}

				// Uses the snapshot lookup result when there is one, otherwise newestVersion;
				// buildDownloadURI later takes the folder from getBaseVersion and the file name
				// from getVersion.
				return new DefaultArtifact(
						ret.getGroupId(),
						ret.getArtifactId(),
						ret.getClassifier(),
						ret.getExtension(),
						resolvedSnapshotVersion == null
								? newestVersion
								: resolvedSnapshotVersion);
			}
		}

		/**
		 * cf. https://docs.oracle.com/middleware/1212/core/MAVEN/maven_version.htm#MAVEN402
		 * 
		 * @param versionRange
		 * @return LATEST, RELEASE, SNAPSHOT strings or [v1, v2] or (v1, v2] or [v1, v2) or (v1, v2) ranges
		 */
		static String[] parseVersionRange(String versionRange) {

			// A null range becomes "" and so fails the length check below.
			versionRange = StringUtils.trimToEmpty(versionRange);
			String reason = null;

			// Runs once: each failed check breaks out with a reason, and each valid form returns
			// early.
			for (int i = 0; i < 1; i++) {
				if (versionRange.length() < 3) {
					reason = "less than 3 characters";
					break;
				}

				// LATEST, RELEASE and any version ending in SNAPSHOT come back as {"", input};
				// resolve relies on bounds[1] equalling the whole string.
				if ("LATEST".equals(versionRange)) {
					return new String[] { "", versionRange };
				}

				if ("RELEASE".equals(versionRange)) {
					return new String[] { "", versionRange };
				}

				if (versionRange.endsWith("SNAPSHOT")) {
					return new String[] { "", versionRange };
				}

				// "[1.0, 2.0)" splits into "[1.0" and " 2.0)", which become {"1.0", "2.0"}.
				// "[1.0," loses its trailing empty part and fails the one-separator check.
				String[] versions = versionRange.split(",");
				if (versions.length == 1) {
					reason = "must contain a ',' separator";
					break;
				}

				if (versions.length > 2) {
					reason = "can contain only one ',' separator";
					break;
				}

				// The whole string is already trimmed, so the bracket must be its first character.
				if (!versions[0].startsWith("[") && !versions[0].startsWith("(")) {
					reason = "must start with '[' or '('";
					break;
				}
				versions[0] = StringUtils.trimToEmpty(versions[0].substring(1));

				// Likewise the closing bracket must be the last character of the trimmed string.
				if (!(versions[1].charAt(versions[1].length() - 1) == ']') && !(versions[1].charAt(versions[1].length() - 1) == ')')) {
					reason = "must end with ']' or ')'";
					break;
				}
				versions[1] = StringUtils.trimToEmpty(versions[1].substring(0, versions[1].length() - 1));

				return versions;
			}

			if (reason != null) {
				// The reason goes into the message; the reference text goes into the description
				// and ends up in the 422 body.
				String prefix = "not a valid version range : « " + versionRange + " » ";
				String suffix = " cf. https://docs.oracle.com/middleware/1212/core/MAVEN/maven_version.htm#MAVEN402";
				throw new MyIllegalArgumentException(prefix + reason, suffix);
			}
			return null;
		}

		/**
		 * @param snapshotVersion format is <non snapshot version>-<timestamp>-<build number>
		 * @return [0] = timestamp [1] = buildNumber
		 */
		public long[] parseTimeStampBuildNumberFromSnapshot(String snapshotVersion) {
			// "2.1-123.456-7" matches with timestamp "123.456" and build "7", giving {123456, 7}.
			// Any input that is not exactly three hyphen-separated parts without spaces throws.
			long[] ret = new long[] { 0, 0 };
			Pattern p = Pattern.compile("([^- ]+)-([^- ]+)-([^- ]+)");
			Matcher m = p.matcher(snapshotVersion);
			if (!m.matches() || m.groupCount() != 3) {
				throw new MyIllegalArgumentException(
						"Bad snapshotVersion coordinates « " + snapshotVersion + "»",
						"expected format is <non snapshot version>-<timestamp>-<build number>");
			}
			String timestamp = m.group(2);
			// Only the first dot is removed; a non-numeric part makes parseLong throw
			// NumberFormatException.
			int dot = timestamp.indexOf('.');
			if (dot != -1) {
				timestamp = timestamp.substring(0, dot) + timestamp.substring(dot + 1);
			}
			ret[0] = Long.parseLong(timestamp);
			ret[1] = Long.parseLong(m.group(3));
			return ret;
		}
	}

	/**
	 * Null-tolerant helpers: trimToEmpty maps null to "", and isEmpty also treats whitespace-only
	 * strings as empty.
	 */
	public static class StringUtils {
	    public static String trimToEmpty( String string )
	    {
	        return string == null ? "" : string.trim();
	    }

		public static boolean isEmpty(String string) {
			if (string == null)
				return true;
			if (string.trim().length() == 0) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Lays the path out as base/group parts/artifactId/baseVersion/file. Example: group
	 * "org.example", artifact "lib", base version "1.0-SNAPSHOT", version "1.0-123.456-7",
	 * classifier "sources", extension "jar" gives
	 * .../org/example/lib/1.0-SNAPSHOT/lib-1.0-123.456-7-sources.jar.
	 */
	private String buildDownloadURI(URI nexusURI, Artifact artifact) throws Exception {

		// repository base URI without query and fragment
		URI merged = new URI(
				nexusURI.getScheme(),
				nexusURI.getUserInfo(),
				nexusURI.getHost(),
				nexusURI.getPort(),
				nexusURI.getPath(),
				null,
				null);

		UriBuilder uriBuilder = UriBuilder.fromUri(merged);
		// Each dot-separated part of the group id becomes its own path segment.
		for (String bout_de_groupe : artifact.getGroupId().split("\\.")) {
			uriBuilder.segment(bout_de_groupe);
		}
		uriBuilder.segment(artifact.getArtifactId());
		uriBuilder.segment(artifact.getBaseVersion()); // if SNAPSHOT then don't use artifact.getVersion()
		// The classifier and its hyphen are added only when the classifier is non-empty.
		StringBuilder filename = new StringBuilder();
		filename.append(artifact.getArtifactId());
		filename.append("-");
		filename.append(artifact.getVersion());
		if (artifact.getClassifier() != null && !artifact.getClassifier().isEmpty()) {
			filename.append("-");
			filename.append(artifact.getClassifier());
		}
		filename.append(".");
		filename.append(artifact.getExtension());

		uriBuilder.segment(filename.toString());

		return uriBuilder.toString();
	}

}
