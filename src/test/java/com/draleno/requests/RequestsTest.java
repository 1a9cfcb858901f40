/*
 * Tests the Requests module through the host's text commands ("call Requests.download [...]"),
 * checking the event and callback lines that come back, the files written and the requests the
 * server received. Each test that needs the network calls serve() first, and stopServer shuts that
 * server down after every test. The server sends 200,000 seeded bytes throttled to 20,000 bytes
 * per 100 ms, so a download lasts about a second and can be paused or cancelled partway through.
 */
package com.draleno.requests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draleno.HostTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public class RequestsTest extends HostTest {
    /**
     * Every file path in these tests lies under the Robolectric application's files directory.
     */
    private final String dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
    /**
     * Filled in serve(); the tests compare written files against it byte for byte.
     */
    private final byte[] content = new byte[200_000];
    private final MockWebServer server = new MockWebServer();

    /**
     * Serves the content slowly, from the offset of a Range header when there is one (not on
     * /norange); /404 is missing and /slow never answers.
     */
    private void serve() throws Exception {
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(content);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Checked before the POST branch, so an upload to /404 also gets 404 (key e3
                // below).
                if (request.getPath().equals("/404")) {
                    return new MockResponse().setResponseCode(404);
                }
                if (request.getMethod().equals("POST")) {
                    return new MockResponse().setBody("ok");
                }
                if (request.getPath().equals("/slow")) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                }
                // /norange drops the Range header, so a resume there gets a plain 200 with the
                // whole body.
                String range = request.getPath().equals("/norange") ? null : request.getHeader("Range");
                // Keeps only the digits of an open-ended range, e.g. "bytes=1000-" gives 1000, the
                // offset the body starts from.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // A range gets 206 and the tail from that offset. At 20,000 bytes per 100 ms, the
                // full 200,000 bytes take about ten chunks, roughly one second.
                return new MockResponse().setResponseCode(range == null ? 200 : 206)
                        .setBody(new Buffer().write(content, from, content.length - from))
                        .throttleBody(20_000, 100, TimeUnit.MILLISECONDS);
            }
        });
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Key and path are pasted into the JSON unescaped, so neither may contain a quote or a
     * backslash.
     */
    private String options(String key, String path) {
        return "{\"key\":\"" + key + "\",\"path\":\"" + path + "\"}";
    }

    @Test
    public void downloadWritesTheFileAndReportsProgressToTheTotal() throws Exception {
        serve();
        String path = dir + "/dl/file.bin";
        String url = server.url("/file.bin").toString();
        step("call Requests.download [\"" + url + "\", " + options("k1", path) + "]");

        await("event EVENT_COMPLETE {\"key\":\"k1\"");
        assertEquals("event EVENT_CREATED {\"key\":\"k1\",\"url\":\"" + url + "\"}",
                linesStartingWith("event EVENT_CREATED").get(0));
        List<String> progress = linesStartingWith("event EVENT_DOWNLOAD_PROGRESS");
        // The last progress event must show current equal to the 200,000-byte total.
        assertTrue(progress.get(progress.size() - 1),
                progress.get(progress.size() - 1).endsWith("\"current\":200000,\"total\":200000}"));
        assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()));
        assertTrue(linesStartingWith("event EVENT_ERROR").isEmpty());
    }

    @Test
    public void pausedDownloadResumesWithARangeUntilTheFileIsWhole() throws Exception {
        serve();
        String path = dir + "/resumed.bin";
        String url = server.url("/file.bin").toString();
        step("call Requests.download [\"" + url + "\", " + options("k2", path) + "]");
        // Waiting for the first progress event makes sure some bytes are on disk before the pause.
        await("event EVENT_DOWNLOAD_PROGRESS");
        assertEquals(Arrays.asList("event EVENT_PAUSED {\"key\":\"k2\"}", "callback Requests.pause []"),
                run("call Requests.pause [\"k2\", 0]"));
        // Lets the paused transfer settle, so the file length read next is the one the resume will
        // start from.
        host.waitFor(300);
        long partial = new File(path).length();
        assertTrue(partial > 0 && partial < content.length);

        step("call Requests.resume [\"" + url + "\", " + options("k2", path) + "]");
        await("event EVENT_COMPLETE");
        // The first recorded request is the original download. The second is the resume, whose
        // Range starts at the partial length, e.g. 60000 bytes on disk gives "bytes=60000-".
        server.takeRequest();
        assertEquals("bytes=" + partial + "-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()));
        assertTrue(linesStartingWith("event EVENT_ERROR").isEmpty());
        List<String> progress = linesStartingWith("event EVENT_DOWNLOAD_PROGRESS");
        assertTrue(progress.get(progress.size() - 1).endsWith("\"current\":200000,\"total\":200000}"));
    }

    @Test
    public void pauseBeforeTheResponseIsNoErrorAndAReplacedTaskKeepsTheNewEntry() throws Exception {
        serve();
        String url = server.url("/f").toString();
        // Both tasks use key k4; the second replaces the first in the task entries and asks /slow,
        // which never answers.
        step("call Requests.download [\"" + url + "\", " + options("k4", dir + "/first") + "]",
                "call Requests.download [\"" + server.url("/slow") + "\", " + options("k4", dir + "/slow") + "]");
        // The first task finishing must not remove the k4 entry now held by the slow task;
        // otherwise the pause below would report "task not found".
        await("event EVENT_COMPLETE {\"key\":\"k4\",\"url\":\"" + url);
        assertEquals("event EVENT_PAUSED {\"key\":\"k4\"}", run("call Requests.pause [\"k4\", 0]").get(0));
        // Gives a late error time to appear; pausing a request that has had no response must
        // produce none.
        host.waitFor(300);
        assertTrue(linesStartingWith("event EVENT_ERROR").isEmpty());
    }

    @Test
    public void errorStatusesAndIgnoredRangesAreErrorsThatKeepTheFile() throws Exception {
        serve();
        String path = dir + "/partial.bin";
        // A 1000-byte partial file for the resume below; it must survive the failure unchanged.
        Files.write(new File(path).toPath(), Arrays.copyOf(content, 1000));
        // Three failures: a resume answered with 200 instead of 206, a download given 404, and an
        // upload given 404.
        step("call Requests.resume [\"" + server.url("/norange") + "\", " + options("e1", path) + "]",
                "call Requests.download [\"" + server.url("/404") + "\", " + options("e2", dir + "/e2") + "]",
                "call Requests.upload [\"" + server.url("/404") + "\", {\"key\":\"e3\",\"params\":{\"a\":\"b\"}}]");
        for (String key : new String[] {"e1", "e2", "e3"}) {
            assertTrue(await("event EVENT_ERROR {\"key\":\"" + key).contains("\"code\":-99"));
        }
        assertTrue(linesStartingWith("event EVENT_COMPLETE").isEmpty());
        assertArrayEquals(Arrays.copyOf(content, 1000), Files.readAllBytes(new File(path).toPath()));
        // A failed fresh download leaves no file behind.
        assertFalse(new File(dir + "/e2").exists());
    }

    @Test
    public void cancelledDownloadDeletesItsFile() throws Exception {
        serve();
        String path = dir + "/cancelled.bin";
        step("call Requests.download [\"" + server.url("/f") + "\", " + options("k3", path) + "]");
        await("event EVENT_DOWNLOAD_PROGRESS");
        assertTrue(new File(path).exists());

        // Cancel produces only the cancelled event, with no callback.
        assertEquals(Arrays.asList("event EVENT_CANCELLED {\"key\":\"k3\"}"), run("call Requests.cancel [\"k3\"]"));
        host.waitFor(300);
        // Waits first so the download can stop and delete its partial file.
        assertFalse(new File(path).exists());
        assertTrue(linesStartingWith("event EVENT_ERROR").isEmpty());
    }

    @Test
    public void uploadSendsFilesAndParamsAsOneMultipartRequest() throws Exception {
        serve();
        Files.write(new File(dir, "one.txt").toPath(), "first file".getBytes());
        Files.write(new File(dir, "two.txt").toPath(), "second file".getBytes());
        step("call Requests.upload [\"" + server.url("/up") + "\", {\"key\":\"u1\",\"multipart\":["
                + "{\"name\":\"a\",\"filename\":\"" + dir + "/one.txt\"},"
                + "{\"name\":\"b\",\"filename\":\"" + dir + "/two.txt\"}],\"params\":{\"user\":\"ann\"}}]");

        await("event EVENT_COMPLETE {\"key\":\"u1\"");
        RecordedRequest request = server.takeRequest();
        // Both files and the param travel in a single request.
        assertEquals(1, server.getRequestCount());
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("name=\"a\"; filename=\"" + dir + "/one.txt\"") && body.contains("first file")
                && body.contains("second file") && body.contains("name=\"user\"") && body.contains("ann"));
        List<String> progress = linesStartingWith("event EVENT_UPLOAD_PROGRESS");
        String last = progress.get(progress.size() - 1);
        // The \1 backreference requires current to equal total, e.g. "current":512,"total":512.
        assertTrue(last, last.matches(".*\"current\":(\\d+),\"total\":\\1}"));

        // the first answer was closed, so the next upload goes over the same connection
        step("call Requests.upload [\"" + server.url("/up") + "\", {\"key\":\"u2\",\"params\":{\"a\":\"b\"}}]");
        await("event EVENT_COMPLETE {\"key\":\"u2\"");
        // MockWebServer numbers requests per connection from 0, so 1 means the second request on
        // that connection.
        assertEquals(1, server.takeRequest().getSequenceNumber());
    }

    @Test
    public void tasksThatCannotBeMadeOrFoundAreErrors() {
        // Options without a path cannot make a download task: code -2.
        assertEquals(Arrays.asList("event EVENT_ERROR {\"key\":\"d\",\"url\":\"http://localhost/x\","
                + "\"error\":{\"code\":-2,\"message\":\"task create failed\"}}"),
                run("call Requests.download [\"http://localhost/x\", {\"key\":\"d\"}]"));
        // Options with neither multipart nor params cannot make an upload task: also -2.
        assertEquals(Arrays.asList("event EVENT_ERROR {\"key\":\"u\",\"url\":\"http://localhost/x\","
                + "\"error\":{\"code\":-2,\"message\":\"task create failed\"}}"),
                run("call Requests.upload [\"http://localhost/x\", {\"key\":\"u\"}]"));
        // An empty url fails on resume with code -4, and the error echoes the empty url.
        assertEquals(Arrays.asList("event EVENT_ERROR {\"key\":\"r\",\"url\":\"\","
                + "\"error\":{\"code\":-4,\"message\":\"task resume failed\"}}"),
                run("call Requests.resume [\"\", " + options("r", dir + "/r") + "]"));
        // A url that cannot be parsed fails both download and upload with -2.
        for (String method : new String[] {"download", "upload"}) {
            assertEquals(Arrays.asList("event EVENT_ERROR {\"key\":\"i\",\"url\":\"nope\","
                    + "\"error\":{\"code\":-2,\"message\":\"task create failed\"}}"),
                    run("call Requests." + method + " [\"nope\", " + options("i", dir + "/i") + "]"));
        }

        // An unknown key is code -1. Pause reports it both as an event and through the callback,
        // but cancel only as an event.
        String notFound = "{\"key\":\"nope\",\"error\":{\"code\":-1,\"message\":\"task not found\"}}";
        assertEquals(Arrays.asList("event EVENT_ERROR " + notFound, "callback Requests.pause [" + notFound + "]"),
                run("call Requests.pause [\"nope\", 0]"));
        assertEquals(Arrays.asList("event EVENT_ERROR " + notFound), run("call Requests.cancel [\"nope\"]"));
    }
}
