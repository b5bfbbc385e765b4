// Stand-in for the app's media upload server: stores multipart uploads, serves them for download and deletes them.
package stubserver;

import com.google.firebase.StubData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Files are kept flat by name, as the app names them by a random id:
 * <ul>
 * <li>POST to any path, with the file in the multipart field {@code uploaded_file}, stores it and answers its name;</li>
 * <li>GET {@code .../delete.php?file=NAME} deletes it and answers "NAME has been deleted";</li>
 * <li>GET of any other path serves the file named by its last segment, so the app's
 * {@code <BASEURL>media/previews/NAME} and {@code <BASEURLIMG>images/NAME} find what it uploaded;</li>
 * <li>a name it holds no file of, but that a data-file item on {@code http://127.0.0.1/} has as its
 * {@code mediaUriName}, gets a sample: {@code stubs/stubserver/sample.pdf} for a Document,
 * {@code sample.png} for the others.</li>
 * </ul>
 */
class MediaServer implements HttpHandler {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FIELD = Pattern.compile("name=\"uploaded_file\";\\s*filename=\"([^\"]*)\"");

    final Path dir;
    private final Map<String, Path> samples = new HashMap<>();

    MediaServer() throws IOException {
        dir = Files.createTempDirectory("stub-media");
        JSONObject media = StubData.section("database").optJSONObject("Media");
        JSONObject items = media == null ? null : media.optJSONObject("MediaList");
        for (Iterator<String> keys = items == null ? null : items.keys(); keys != null && keys.hasNext(); ) {
            JSONObject item = items.optJSONObject(keys.next());
            if (item != null && item.optString("mediaUri").startsWith(StubServers.LOOPBACK)) {
                samples.put(item.optString("mediaUriName"), Paths.get("stubs/stubserver",
                        "Document".equals(item.optString("mediaType")) ? "sample.pdf" : "sample.png"));
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST")) {
            upload(exchange);
        } else if (path.endsWith("/delete.php")) {
            delete(exchange, query(exchange.getRequestURI().getRawQuery(), "file"));
        } else {
            String name = path.substring(path.lastIndexOf('/') + 1);
            Path file = stored(name);
            if (file != null && !Files.isRegularFile(file)) {
                file = samples.getOrDefault(name, file);
            }
            if (file == null || !Files.isRegularFile(file)) {
                StubServers.answer(exchange, 404, "text/plain", "Not found");
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            StubServers.answer(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (boundary.find()) {
            byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            for (int start = indexOf(body, delimiter, 0); start >= 0; ) {
                int next = indexOf(body, delimiter, start + delimiter.length);
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headersEnd > 0 && headersEnd < next) {
                    String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                    Matcher field = FIELD.matcher(headers);
                    Path file = field.find() ? stored(field.group(1)) : null;
                    if (file != null) {
                        // The part's content ends with the CRLF before the next delimiter.
                        Files.write(file, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                        StubServers.answer(exchange, 200, "text/plain", file.getFileName().toString());
                        return;
                    }
                }
                start = next;
            }
        }
        StubServers.answer(exchange, 400, "text/plain", "No file in uploaded_file");
    }

    private void delete(HttpExchange exchange, String name) throws IOException {
        Path file = stored(name);
        if (file != null && Files.deleteIfExists(file)) {
            StubServers.answer(exchange, 200, "text/plain", name + " has been deleted");
        } else {
            StubServers.answer(exchange, 404, "text/plain", name + " does not exist");
        }
    }

    /** The stored file of that name, or null when the name holds no file name. */
    private Path stored(String name) {
        String fileName = name == null ? "" : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return fileName.isEmpty() || fileName.equals(".") || fileName.equals("..") ? null : dir.resolve(fileName);
    }

    void clear() {
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    private static String query(String rawQuery, String key) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
