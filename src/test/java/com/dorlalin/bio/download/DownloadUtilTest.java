/*
 * Exercises DownloadUtil and FileUtil against a one-shot HTTP server on loopback. Each test gives
 * serveOnce a raw response, downloads it to notes.pdf in the app's files directory, and checks
 * which listener callback fired, the last progress value and what is left on disk. Callbacks are
 * asked for on the UI thread and write into the instance fields. download polls those fields while
 * idling Robolectric's paused main looper, because posted callbacks run only when the looper is
 * idled. A further test checks that FileUtil.writeFile answers null on a failing stream or a path
 * it cannot create.
 */
package com.dorlalin.bio.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {

    /**
     * JUnit makes a new instance for each test method, so these fields start fresh in every test.
     */
    private File file;
    private String error;
    /**
     * -1 means no progress has been reported.
     */
    private int lastProgress = -1;
    /**
     * Starts true and is ANDed in every callback, so a single call off the main thread leaves it
     * false.
     */
    private boolean onMainThread = true;

    /** Answers one request on loopback with the given raw HTTP response, then closes. */
    private static String serveOnce(String response) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // Try-with-resources closes both the client and the server after one exchange, so each
            // server answers exactly one connection.
            try (ServerSocket s = server; Socket client = s.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                String line;
                // Reads up to the blank line that ends the request head before writing the
                // response.
                while ((line = request.readLine()) != null && !line.isEmpty()) {
                    // skip the request head
                }
                // ISO-8859-1 writes one byte per character, so the Content-Length values match the
                // body text.
                client.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
                client.getOutputStream().flush();
            } catch (IOException ignored) {
            }
        }).start();
        // The port can be read at once because the socket is already bound before the thread
        // accepts.
        return "http://127.0.0.1:" + server.getLocalPort() + "/media/";
    }

    private File download(String baseUrl) throws InterruptedException {
        File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.pdf");
        // The builder takes the base URL, the file name and the destination path; the callback
        // flag sends every listener call to the UI thread.
        DownloadUtil.getInstance().downloadFile(new InputParameter.Builder(baseUrl, "notes.pdf", dest.getPath())
                .setCallbackOnUiThread(true).build(), new DownloadListener() {
            @Override
            public void onProgress(int progress, long downloadedBytes, long totalBytes) {
                lastProgress = progress;
                onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            }

            @Override
            public void onFinish(File finished) {
                file = finished;
                onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            }

            @Override
            public void onFailed(String errMsg) {
                error = errMsg;
                onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            }
        });
        // Waits up to 10 seconds, stopping at the first finish or failure. Each pass idles the
        // main looper so that posted callbacks run, then sleeps 10 ms so the download thread can
        // progress. dest is returned even on timeout, and the tests judge the outcome from the
        // fields.
        long end = System.currentTimeMillis() + 10_000;
        while (file == null && error == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return dest;
    }

    @Test
    public void finishedDownloadHandsOverTheWholeFileOnTheUiThread() throws Exception {
        // Content-Length 5 matches "hello", so this response is complete.
        download(serveOnce("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello"));

        assertNull(error);
        assertNotNull(file);
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        // 5 of 5 bytes gives 100.
        assertEquals(100, lastProgress);
        assertTrue(onMainThread);
    }

    @Test
    public void missingFileFails() throws Exception {
        File dest = download(serveOnce("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));

        assertNull(file);
        // The error is passed as the assertion message, so a failing run shows it.
        assertTrue(error, error.contains("404"));
        assertFalse(dest.exists());
    }

    @Test
    public void writeFileAnswersNullWhenTheStreamBreaksOrTheFileCannotBeMade() {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Throws on its first read, as a dropped connection would.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        };
        assertNull(FileUtil.writeFile(new File(dir, "part.pdf").getPath(), broken));
        // The missing directory does not exist under the files directory; the test expects
        // writeFile not to create it and to answer null.
        assertNull(FileUtil.writeFile(new File(dir, "missing/notes.pdf").getPath(), new ByteArrayInputStream(new byte[]{1})));
    }

    @Test
    public void cutOffDownloadFailsAndLeavesNoPartialFile() throws Exception {
        // The header promises 100 bytes but only 3 arrive before the close. The download must
        // fail, and the missing dest shows the partial file was removed.
        File dest = download(serveOnce("HTTP/1.1 200 OK\r\nContent-Length: 100\r\nConnection: close\r\n\r\nhel"));

        assertNull(file);
        assertNotNull(error);
        assertFalse(dest.exists());
        assertTrue(onMainThread);
    }
}
