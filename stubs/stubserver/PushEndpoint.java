// Stand-in for the push-message endpoint (FCM legacy send): records each posted message and answers {"success":1}.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A POST to any path, such as {@code fcm/send}, is one message: its JSON body is kept in {@link #MESSAGES}. */
class PushEndpoint implements HttpHandler {
    static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            StubServers.answer(exchange, 405, "text/plain", "POST a message");
            return;
        }
        try (InputStream in = exchange.getRequestBody()) {
            MESSAGES.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        StubServers.answer(exchange, 200, "application/json", "{\"success\":1}");
    }
}
