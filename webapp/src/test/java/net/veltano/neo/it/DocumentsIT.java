/*
 * Runs the same document operations against two REST APIs, serioulizer and stnemucod: put, get,
 * upload with optional unzip, list, zip export and delete. With -Dneo.ecm=true the backing store
 * is the Document Service, otherwise a local folder. ECM decides which outcome find must give and
 * makes the properties test return early. Each test works in a folder named from a prefix and
 * System.nanoTime so that runs do not collide. Uploads are multipart bodies built by form, and
 * archives are built in memory by zip and read back by zipEntries.
 */
package net.veltano.neo.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Assume;
import org.junit.Test;

/** The document services, on the local folder (first run) and on the Document Service stand-in (-Dneo.ecm=true). */
public class DocumentsIT {

    /**
     * Boolean.getBoolean reads the system property neo.ecm and gives false when it is unset.
     */
    private static final boolean ECM = Boolean.getBoolean("neo.ecm");
    /**
     * upload puts this in the Content-Type and form uses it to frame the part, so both sides
     * always agree on the boundary.
     */
    private static final String BOUNDARY = "neo-boundary";

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A form with one file field "file". */
    static byte[] form(String filename, String type, byte[] content) throws Exception {
        // The closing delimiter is the boundary followed by --, placed after the CRLF that ends
        // the file content.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(utf8("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename
                + "\"\r\nContent-Type: " + type + "\r\n\r\n"));
        body.write(content);
        body.write(utf8("\r\n--" + BOUNDARY + "--\r\n"));
        return body.toByteArray();
    }

    /**
     * Arguments alternate entry name and text content; for example, (sub/c.txt, sea, sub/d.txt,
     * dee) makes two entries. An odd count fails when the missing content is read.
     */
    static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(utf8(namesAndContents[i + 1]));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Checks the status and zip content type on a first GET, then opens the URL again to stream
     * the archive, so the path is requested twice. Returns the entry names, each followed by a
     * space.
     */
    static String zipEntries(String path) throws Exception {
        Neo.Reply reply = Neo.get(path);
        assertEquals(200, reply.status);
        assertEquals("application/zip", reply.connection.getContentType());
        StringBuilder names = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(reply.connection.getURL().openStream())) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.append(e.getName()).append(' ');
            }
        }
        return names.toString();
    }

    static int upload(String path, String filename, String type, byte[] content) throws Exception {
        return Neo.call("POST", path, "multipart/form-data; boundary=" + BOUNDARY, form(filename, type, content)).status;
    }

    @Test
    public void serioulizer() throws Exception {
        String api = "/api/serioulizer/v1/", dir = "ser" + System.nanoTime();
        assertEquals("api/serioulizer/v1 is here", Neo.get(api + "_ping_").body);
        // Non-ASCII text sent as UTF-8 must come back unchanged.
        assertEquals(204, Neo.call("PUT", api + "document/" + dir + "/a.txt", "text/plain", utf8("été")).status);
        Neo.Reply a = Neo.get(api + "document/" + dir + "/a.txt");
        assertEquals("été", a.body);
        assertTrue(a.connection.getContentType().startsWith("text/plain"));
        assertEquals(204, upload(api + "upload/" + dir, "b.txt", "text/plain", utf8("bee")));
        // doUnzip=true stores the archive's entries as documents under dir, keeping their sub
        // folder.
        assertEquals(204, upload(api + "upload/" + dir + "?doUnzip=true", "z.zip", "application/zip",
                zip("sub/c.txt", "sea", "sub/d.txt", "dee")));
        assertEquals("sea", Neo.get(api + "document/" + dir + "/sub/c.txt").body);
        String list = Neo.get(api + "list/" + dir + "?sort=true").body;
        // sort=true returns the entries in name order. Each entry may have a prefix before dir,
        // which [^"]* allows.
        assertTrue(list, list.matches("\\[\"[^\"]*" + dir + "/a.txt\",\"[^\"]*/b.txt\",\"[^\"]*/sub/c.txt\",\"[^\"]*/sub/d.txt\"\\]"));
        assertTrue(zipEntries(api + "zip/" + dir).contains(dir + "/sub/d.txt"));

        assertEquals(204, Neo.call("DELETE", api + "document/" + dir + "/a.txt", null, null).status);
        assertEquals(404, Neo.get(api + "document/" + dir + "/a.txt").status);
        // Deleting the folder sub removes both documents in it from the listing.
        assertEquals(204, Neo.call("DELETE", api + "document/" + dir + "/sub", null, null).status);
        list = Neo.get(api + "list/" + dir).body;
        assertTrue(list, list.contains("b.txt") && !list.contains("a.txt") && !list.contains("sub/"));
    }

    @Test
    public void stnemucod() throws Exception {
        String api = "/api/stnemucod/v1/", dir = "stn" + System.nanoTime();
        assertEquals(204, Neo.call("PUT", api + "document/" + dir + "/a.txt", "text/plain", utf8("alpha")).status);
        assertEquals("alpha", Neo.get(api + "document/" + dir + "/a.txt").body);
        assertEquals(204, upload(api + "upload/" + dir, "b.txt", "text/plain", utf8("beta")));
        assertEquals(204, upload(api + "upload/" + dir + "?doUnzip=true", "z.zip", "application/zip", zip("z/c.txt", "gamma")));
        assertEquals("gamma", Neo.get(api + "document/" + dir + "/z/c.txt").body);
        String json = Neo.get(api + "json/" + dir + "?sort=true").body;
        assertTrue(json, json.matches("\\[\"[^\"]*" + dir + "/a.txt\",\"[^\"]*/b.txt\",\"[^\"]*/z/c.txt\"\\]"));
        assertTrue(Neo.get(api + "html/" + dir).body.contains("document/" + dir + "/z/c.txt\""));
        assertTrue(zipEntries(api + "zip/" + dir).contains(dir + "/b.txt"));
        // The editor view shows the document text inside a textarea.
        Neo.Reply editor = Neo.get(api + "document/view/" + dir + "/a.txt");
        assertTrue(editor.body, editor.body.contains(">alpha</textarea>"));

        // find by property: the Document Service does, the local folder cannot
        Neo.Reply found = Neo.get(api + "find?cmis:name=b.txt");
        if (ECM) {
            assertTrue(found.body, found.body.contains("/" + dir + "/b.txt\""));
        } else {
            assertEquals(500, found.status);
            assertTrue(found.body, found.body.contains("find method not supported"));
        }

        assertEquals(204, Neo.call("DELETE", api + "document/" + dir + "/a.txt", null, null).status);
        assertEquals(404, Neo.get(api + "document/" + dir + "/a.txt").status);
    }

    @Test
    public void zipClosesTheDocuments() throws Exception {
        zipLeavesItsDocumentClosed("/api/stnemucod/v1/", "fds");
    }

    @Test
    public void zipLeavesNoDocumentOpen() throws Exception {
        zipLeavesItsDocumentClosed("/api/serioulizer/v1/", "zip");
    }

    /**
     * After a zip export, no process may still hold the zipped document open.
     */
    private static void zipLeavesItsDocumentClosed(String api, String prefix) throws Exception {
        String dir = prefix + System.nanoTime();
        assertEquals(204, Neo.call("PUT", api + "document/" + dir + "/a.txt", "text/plain", utf8("alpha")).status);
        assertTrue(zipEntries(api + "zip/" + dir).contains(dir + "/a.txt"));
        assertFalse(dir, openFiles().contains(dir + "/a.txt"));
    }

    /** The files each process holds open, as Linux lists them. */
    private static String openFiles() throws IOException {
        // Each numeric entry of /proc is a process, and its fd folder holds one symbolic link per
        // open file, pointing to that file's path.
        Path proc = Paths.get("/proc");
        // On a system without /proc/self/fd the calling test is skipped rather than failed.
        Assume.assumeTrue(Files.isDirectory(proc.resolve("self/fd")));
        StringBuilder open = new StringBuilder();
        try (DirectoryStream<Path> pids = Files.newDirectoryStream(proc, "[0-9]*")) {
            for (Path pid : pids) {
                // Processes of other users, or ones that have ended in the meantime, throw here
                // and are passed over.
                try (DirectoryStream<Path> fds = Files.newDirectoryStream(pid.resolve("fd"))) {
                    for (Path fd : fds) {
                        open.append(Files.readSymbolicLink(fd)).append('\n');
                    }
                } catch (IOException notOursOrGone) {
                }
            }
        }
        return open.toString();
    }

    /** The local folder keeps a document's properties beside it, in "<name>.properties", as buildhub writes them. */
    @Test
    public void propertiesBesideADocument() throws Exception {
        // Only the local folder keeps these side files, so under ECM the test returns at once.
        if (ECM) {
            return;
        }
        String api = "/api/serioulizer/v1/", dir = "prp" + System.nanoTime();
        assertEquals(204, Neo.call("PUT", api + "document/" + dir + "/a.json", "text/plain", utf8("{}")).status);
        // Written straight into the store folder, beside the document that was put through the
        // API.
        Path properties = Neo.store().resolve(dir + "/a.json.properties");
        Files.write(properties, utf8("k=v\n"));
        String list = Neo.get(api + "list/" + dir).body;
        // The listing shows a.json but hides its properties file.
        assertTrue(list, list.contains(dir + "/a.json\"") && !list.contains(".properties"));
        assertEquals(204, Neo.call("DELETE", api + "document/" + dir + "/a.json", null, null).status);
        // Deleting the document through the API also deletes its properties file.
        assertFalse(Files.exists(properties));
    }

    /** A folder of more documents than one page of a listing of the Document Service (100). */
    @Test
    public void deleteABigFolder() throws Exception {
        String api = "/api/serioulizer/v1/", dir = "big" + System.nanoTime();
        // Name and content pairs for 150 documents, d0.txt to d149.txt, each holding x.
        String[] entries = new String[2 * 150];
        for (int i = 0; i < 150; i++) {
            entries[2 * i] = "d" + i + ".txt";
            entries[2 * i + 1] = "x";
        }
        assertEquals(204, upload(api + "upload/" + dir + "?doUnzip=true", "z.zip", "application/zip", zip(entries)));
        assertEquals(204, Neo.call("DELETE", api + "document/" + dir, null, null).status);
        // An empty listing shows that all 150 documents were deleted, not only the first page of
        // 100.
        assertEquals("[]", Neo.get(api + "list/" + dir).body);
    }
}
