// Stand-in for M-Pesa's STK-push status query: every payment was "cancelled by the user", unless a test says it is paid.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A POST to any path with the query's JSON body ({@code CheckoutRequestID}, …) answers the status in M-Pesa's shape:
 * {@code ResponseCode} "0" and {@code ResultCode} "1032", "Request cancelled by user".
 */
public class MpesaStatus implements HttpHandler {
    static final Predicate<String> NONE_PAID = checkoutRequestId -> false;
    private static final Pattern CHECKOUT_ID = Pattern.compile("\"CheckoutRequestID\"\\s*:\\s*\"([^\"]*)\"");

    /**
     * Test hook: which checkout request ids count as paid. Only test code sets it (for example
     * {@code MpesaStatus.paid = id -> true}); nothing else in the app or the start does, and
     * StubServers.stop() puts it back to none, so outside a test every payment stays unpaid.
     */
    public static volatile Predicate<String> paid = NONE_PAID;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher id = CHECKOUT_ID.matcher(body);
        if (!id.find()) {
            StubServers.answer(exchange, 400, "application/json",
                    "{\"errorCode\":\"400.002.02\",\"errorMessage\":\"Bad Request - Invalid CheckoutRequestID\"}");
            return;
        }
        String checkoutRequestId = id.group(1);
        boolean isPaid = paid.test(checkoutRequestId);
        StubServers.answer(exchange, 200, "application/json", "{\"ResponseCode\":\"0\","
                + "\"ResponseDescription\":\"The service request has been accepted successfully\","
                + "\"CheckoutRequestID\":\"" + checkoutRequestId + "\","
                + (isPaid ? "\"ResultCode\":\"0\",\"ResultDesc\":\"The service request is processed successfully.\"}"
                : "\"ResultCode\":\"1032\",\"ResultDesc\":\"Request cancelled by user\"}"));
    }
}
