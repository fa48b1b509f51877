/*
 * Runs HttpRequest through DatabaseFactory.http() against a local HttpServer and checks the
 * callback events each request produces. Every callback appends a name to the shared events list,
 * and waitFor runs the main looper until a wanted event appears, so tests can check both results
 * and event order. The server returns a small JSON body, a 20000-byte file, and the tail of that
 * file when asked with a Range header.
 */
package app.lock.core;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * Filled in startServer with (byte) i, so a byte written at the wrong offset shows up in the
     * content comparisons.
     */
    private static final byte[] IMAGE = new byte[20000];
    private HttpServer server;
    private String baseUrl;
    /**
     * Synchronized so appends and reads from different threads do not race.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws IOException {
        for (int i = 0; i < IMAGE.length; i++) {
            IMAGE[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, read back below for baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/theme_list.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, "[{\"themeId\":\"1\"}]".getBytes(Charset.forName("UTF-8")), 0);
            }
        });
        server.createContext("/1.jpg", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range == null) {
                    reply(exchange, 200, IMAGE, 0);
                } else {
                    events.add(range);
                    // The header is recorded for the resume test, and all non-digits are stripped
                    // to get the start offset: "bytes=5000-" becomes 5000, so the reply is 206
                    // with the last 15000 bytes.
                    reply(exchange, 206, IMAGE, Integer.parseInt(range.replaceAll("\\D", "")));
                }
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body, int from) throws IOException {
        exchange.sendResponseHeaders(code, body.length - from);
        OutputStream out = exchange.getResponseBody();
        out.write(body, from, body.length - from);
        out.close();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void waitFor(String event) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, running main-looper tasks each time
        // so callbacks posted there can fire.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(events + " has no " + event, events.contains(event));
    }

    private class Recorder<T> implements Callback.CommonCallback<T> {
        T result;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            events.add("success");
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            events.add("error");
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            events.add("cancelled");
        }

        @Override
        public void onFinished() {
            events.add("finished");
        }
    }

    private class ProgressRecorder extends Recorder<File> implements Callback.ProgressCallback<File> {
        @Override
        public void onWaiting() {
            events.add("waiting");
        }

        @Override
        public void onStarted() {
            events.add("started");
        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            events.add("loading " + current + "/" + total);
        }
    }

    @Test
    public void getDeliversBodyOnMainThread() throws Exception {
        HttpRequest request = new HttpRequest(baseUrl + "/theme_list.json");
        request.setConnectTimeout(30 * 1000);
        request.setMethod(HttpMethod.GET);
        Recorder<String> callback = new Recorder<String>();

        DatabaseFactory.http().send(request, callback);
        waitFor("finished");

        assertEquals("[{\"themeId\":\"1\"}]", callback.result);
        // Only success and finished appear, with no error or cancelled event.
        assertEquals(Arrays.asList("success", "finished"), events);
    }

    @Test
    public void downloadReportsProgressThenFile() throws Exception {
        File saveFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "theme/1.jpg");
        saveFile.getParentFile().mkdirs();
        HttpRequest request = new HttpRequest(baseUrl + "/1.jpg");
        request.setSaveFilePath(saveFile.getAbsolutePath());
        ProgressRecorder callback = new ProgressRecorder();

        DatabaseFactory.http().execute(request, callback);
        waitFor("finished");

        assertEquals(Arrays.asList("waiting", "started"), events.subList(0, 2));
        // Third from the end is the last progress event, just before success and finished, and
        // must report the full 20000 bytes.
        assertEquals("loading 20000/20000", events.get(events.size() - 3));
        assertEquals(Arrays.asList("success", "finished"), events.subList(events.size() - 2, events.size()));
        assertEquals(saveFile, callback.result);
        assertArrayEquals(IMAGE, Files.readAllBytes(saveFile.toPath()));
    }

    @Test
    public void autoResumeAsksOnlyForMissingBytes() throws Exception {
        File saveFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "2.jpg");
        // A file named with .tmp beside the target, holding the first 5000 bytes, is what the
        // resume request is expected to continue from.
        FileOutputStream partial = new FileOutputStream(saveFile.getPath() + ".tmp");
        partial.write(IMAGE, 0, 5000);
        partial.close();
        HttpRequest request = new HttpRequest(baseUrl + "/1.jpg");
        request.setSaveFilePath(saveFile.getAbsolutePath());
        request.setAutoResume(true);

        DatabaseFactory.http().execute(request, new ProgressRecorder());
        waitFor("finished");

        // The Range header sent must start at 5000, the size of the partial file, and the finished
        // file must match the whole image with the .tmp file gone.
        assertTrue(events.contains("bytes=5000-"));
        assertTrue(events.contains("loading 20000/20000"));
        assertArrayEquals(IMAGE, Files.readAllBytes(saveFile.toPath()));
        assertFalse(new File(saveFile.getPath() + ".tmp").exists());
    }

    @Test
    public void missingFileEndsInError() throws Exception {
        HttpRequest request = new HttpRequest(baseUrl + "/none.json");

        DatabaseFactory.http().send(request, new Recorder<String>());
        waitFor("finished");

        // No context serves this path, so the server replies 404 and the callbacks see error then
        // finished.
        assertEquals(Arrays.asList("error", "finished"), events);
    }
}
