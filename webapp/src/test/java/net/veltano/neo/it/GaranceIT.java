/*
 * Drives the series service over HTTP and checks what it computes, what it stores and what
 * survives a restart. Series names go through name(), which puts their UTF-8 bytes in Base64 as
 * one path segment. get() turns any non-200 reply into its status text, so a missing series reads
 * as "404". The tests share the server's store file garance/series.yaml: one appends to it, one
 * corrupts it and puts it back, and one reads it after concurrent posts. Names carry
 * System.nanoTime(), so series left in the store by earlier runs never collide.
 */
package net.veltano.neo.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class GaranceIT {

    private static final String SERIES = "/api/garance/v1/series";

    private static String name(String name) {
        return SERIES + "/" + Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    private static String get(String path) throws Exception {
        Neo.Reply reply = Neo.get(path);
        // A status in place of the body lets one assertEquals check both a value and a refusal, as
        // "404" below.
        return reply.status == 200 ? reply.body : String.valueOf(reply.status);
    }

    private static int purge(int days) throws Exception {
        // Sends the day count as the plain-text body of a DELETE on the whole collection; the
        // status alone is returned.
        return Neo.call("DELETE", SERIES, "text/plain", String.valueOf(days).getBytes(StandardCharsets.UTF_8)).status;
    }

    @Test
    public void seriesGiveMeanAndEstimateAndSurviveARestart() throws Exception {
        // b and old extend a, so all three stay unique for the run.
        String a = "it/build " + System.nanoTime(), b = a + "b", old = a + "old";
        for (String v : new String[] { "10", "20", "40" }) {
            assertEquals(201, Neo.call("POST", name(a) + "/values/" + v, null, null).status);
        }
        for (String v : new String[] { "3", "7.9" }) {
            assertEquals(201, Neo.call("POST", name(b) + "/values/" + v, null, null).status);
        }
        // Means come back with no fraction: (10 + 20 + 40) / 3 = 23.33 gives "23", and (3 + 7.9) /
        // 2 = 5.45 gives "5".
        assertEquals("23", get(name(a) + "/mean"));
        // The expected estimates equal the last sample with its fraction dropped, as 7.9 gives "7"
        // rather than a rounded "8".
        assertEquals("40", get(name(a) + "/estimate"));
        assertEquals("5", get(name(b) + "/mean"));
        assertEquals("7", get(name(b) + "/estimate"));
        assertEquals(204, Neo.call("DELETE", name(b), null, null).status);
        assertEquals("404", get(name(b) + "/mean"));

        // a series last updated 10 days ago, read from the store at the restart
        Path stored = Neo.store().resolve("garance/series.yaml");
        // Epoch seconds written as a decimal with ".0", the form the appended YAML entry uses for
        // lastUpdate.
        String lastUpdate = String.valueOf(Instant.now().minus(10, ChronoUnit.DAYS).getEpochSecond()) + ".0";
        // The entry follows the stored layout (name, n, last, sum, lastUpdate), so after the
        // reload the server knows a one-sample series with mean 5 that it never received over
        // HTTP.
        Files.write(stored, ("- name: \"" + old + "\"\n  n: 1\n  last: 5.0\n  sum: 5.0\n  lastUpdate: " + lastUpdate + "\n")
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // The reload drops the in-memory series, so every later read comes from the store.
        ParoleIT.restart();
        assertEquals("23", get(name(a) + "/mean"));
        // The old series is 10 days old, so a 20-day purge keeps it and the mean read next is
        // still 5.
        assertEquals(204, purge(20));
        assertEquals("5", get(name(old) + "/mean"));
        // A 5-day purge removes it, while a, updated today, still gives its estimate afterwards.
        assertEquals(204, purge(5));
        assertEquals("404", get(name(old) + "/mean"));
        assertEquals("40", get(name(a) + "/estimate"));
    }

    @Test
    public void aStoredDocumentThatFailsToParseIsNotOverwritten() throws Exception {
        // Posting one value makes sure the store file exists and holds a valid document before it
        // is read.
        assertEquals(201, Neo.call("POST", name("it/kept " + System.nanoTime()) + "/values/1", null, null).status);
        Path stored = Neo.store().resolve("garance/series.yaml");
        byte[] good = Files.readAllBytes(stored);
        // An unclosed flow sequence cannot be parsed as YAML, so the reloaded server fails to load
        // this document.
        byte[] broken = (new String(good, StandardCharsets.UTF_8) + "- name: [\n").getBytes(StandardCharsets.UTF_8);
        try {
            Files.write(stored, broken);
            ParoleIT.restart();
            get(name("it/kept") + "/mean");
            // Byte-for-byte equality shows the server wrote nothing over the document it could not
            // read.
            assertArrayEquals(broken, Files.readAllBytes(stored));
        } finally {
            // Restoring the valid bytes and reloading again leaves a parsable store for the other
            // tests, even when an assertion above fails.
            Files.write(stored, good);
            ParoleIT.restart();
        }
    }

    @Test
    public void concurrentSamplesOnNewSeriesAreAllKept() throws Exception {
        String prefix = "it/concurrent " + System.nanoTime() + " ";
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Integer>> posts = new ArrayList<>();
        // 40 new series with 8 posts each give 320 requests on 8 threads, so several posts race to
        // create the same series.
        for (int s = 0; s < 40; s++) {
            for (int i = 0; i < 8; i++) {
                String path = name(prefix + s) + "/values/1";
                posts.add(pool.submit(() -> Neo.call("POST", path, null, null).status));
            }
        }
        for (Future<Integer> post : posts) {
            // Waiting on every future before shutdown both collects each status and makes sure all
            // posts have finished before the file is read.
            assertEquals(201, (int) post.get());
        }
        pool.shutdown();
        String stored = new String(Files.readAllBytes(Neo.store().resolve("garance/series.yaml")), StandardCharsets.UTF_8);
        for (int s = 0; s < 40; s++) {
            // Each series must be stored with n: 8; a lower count means a sample was lost while
            // concurrent posts created the series.
            assertTrue(prefix + s, stored.contains("name: \"" + prefix + s + "\"\n  n: 8\n"));
        }
    }
}
