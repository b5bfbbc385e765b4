// Starts and stops the loopback stand-ins for the servers that the app names: media, push, quiz subjects and M-Pesa status.
package stubserver;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each server listens on 127.0.0.1 on a free port. start() sets the system properties that the app
 * reads in place of the addresses it names: {@code push.url}, {@code quiz.url} and {@code mpesa.url}.
 * The media server's addresses, {@link #baseUrl()} and {@link #imageUrl()}, go in
 * {@code Constants/BASEURL} and {@code Constants/BASEURLIMG} of the database, and every address of the
 * database that begins {@link #LOOPBACK} is pointed at it.
 */
public final class StubServers {
    /** How the data file names the media server: loopback with no port. */
    static final String LOOPBACK = "http://127.0.0.1/";
    private static final List<HttpServer> servers = new ArrayList<>();
    private static MediaServer media;
    private static String baseUrl;

    private StubServers() {
    }

    /**
     * Starts the servers once, and points the database's Constants/BASEURL and BASEURLIMG at the media server;
     * on the main looper's next turn, so do the data file's addresses that begin LOOPBACK.
     */
    public static synchronized void start() throws IOException {
        if (servers.isEmpty()) {
            media = new MediaServer();
            baseUrl = serve(media);
            System.setProperty("push.url", serve(new PushEndpoint()));
            System.setProperty("quiz.url", serve(new QuizSubjects()) + "quiz_subject.php");
            System.setProperty("mpesa.url", serve(new MpesaStatus()));
        }
        DatabaseReference constants = FirebaseDatabase.getInstance().getReference("Constants");
        constants.child("BASEURL").setValue(baseUrl());
        constants.child("BASEURLIMG").setValue(imageUrl());
        FirebaseDatabase.getInstance().getReference().runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData data) {
                data.setValue(rebase(data.getValue()));
                return Transaction.success(data);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
            }
        });
    }

    /** The value with each string that begins LOOPBACK moved onto the media server's address. */
    private static Object rebase(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, child) -> map.put(key, rebase(child)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(child -> list.add(rebase(child)));
            return list;
        }
        return value instanceof String && ((String) value).startsWith(LOOPBACK) ? baseUrl + ((String) value).substring(LOOPBACK.length()) : value;
    }

    /** Stops the servers, forgets their stored files and recorded pushes, and makes every payment unpaid again. */
    public static synchronized void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        if (media != null) {
            media.clear();
            media = null;
        }
        PushEndpoint.MESSAGES.clear();
        MpesaStatus.paid = MpesaStatus.NONE_PAID;
        for (String key : new String[]{"push.url", "quiz.url", "mpesa.url"}) {
            System.clearProperty(key);
        }
    }

    /** The media server's address for {@code Constants/BASEURL}, ending in "/". */
    public static String baseUrl() {
        return baseUrl;
    }

    /** The media server's address for {@code Constants/BASEURLIMG}, ending in "/". */
    public static String imageUrl() {
        return baseUrl + "img/";
    }

    /** The folder where the media server keeps its files. */
    public static Path mediaDir() {
        return media.dir;
    }

    /** The JSON bodies posted to the push endpoint, oldest first. */
    public static List<String> pushes() {
        return PushEndpoint.MESSAGES;
    }

    private static String serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        answer(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
