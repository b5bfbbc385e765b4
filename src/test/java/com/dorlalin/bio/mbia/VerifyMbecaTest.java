/*
 * Checks how VerifyMbeca.checkTransactionStatus turns M-Pesa status-query answers into the strings
 * its callers compare against. It uses a JDK HttpServer on loopback, whose URL reaches the code
 * through the mpesa.url system property. The server picks its canned reply by the
 * CheckoutRequestID in the posted JSON. It also records the body and Authorization header of the
 * last request, so the end of the test can check how the query was built. stopServer stops the
 * server and clears the property after the test.
 */
package com.dorlalin.bio.mbia;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VerifyMbecaTest {
    /**
     * Created inside the test; stopServer relies on it having been set.
     */
    private HttpServer server;
    private JSONObject lastQuery;
    private String lastAuthorization;

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("mpesa.url");
    }

    @Test
    public void mapsMpesaAnswersToTheStatusesItsCallersTest() throws Exception {
        // Answers M-Pesa's shape for each checkout request id: a ResultCode, or the
        // "still processing" error that M-Pesa gives before the customer has answered.
        Map<String, String> answers = new HashMap<>();
        answers.put("paid", "{\"ResponseCode\":\"0\",\"ResultCode\":\"0\"}");
        answers.put("broke", "{\"ResponseCode\":\"0\",\"ResultCode\":\"1\"}");
        answers.put("cancelled", "{\"ResponseCode\":\"0\",\"ResultCode\":\"1032\"}");
        answers.put("late", "{\"ResponseCode\":\"0\",\"ResultCode\":\"1037\"}");
        answers.put("pin", "{\"ResponseCode\":\"0\",\"ResultCode\":\"2001\"}");
        answers.put("refused", "{\"ResponseCode\":\"0\",\"ResultCode\":\"2028\"}");
        answers.put("waiting", "{\"errorCode\":\"500.001.1001\",\"errorMessage\":\"The transaction is being processed\"}");
        // Port 0 picks a free port; a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before the body is parsed, so even a request that ends in a 400 leaves its
            // header here.
            lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            try {
                lastQuery = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String id = lastQuery.getString("CheckoutRequestID");
                // An unknown id makes answers.get return null, and the resulting exception is
                // caught below and answered with 400.
                byte[] body = answers.get(id).getBytes(StandardCharsets.UTF_8);
                // The still-processing answer goes out with HTTP 500, the others with 200.
                exchange.sendResponseHeaders(id.equals("waiting") ? 500 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                // A response length of -1 means no body is sent.
                exchange.sendResponseHeaders(400, -1);
            }
        });
        server.start();
        // The context at "/" matches any path, so the /query suffix is accepted; the property must
        // be set before the first check.
        System.setProperty("mpesa.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/query");

        assertEquals("Bought", check("paid"));
        // ResultCode 1 comes back as the text "0" rather than a word.
        assertEquals("0", check("broke"));
        assertEquals("Canceled", check("cancelled"));
        assertEquals("timeout", check("late"));
        assertEquals("pinError", check("pin"));
        assertEquals("Invalid", check("refused"));
        assertEquals("Pending", check("waiting"));

        // The token "token" is sent with the Bearer prefix.
        assertEquals("Bearer token", lastAuthorization);
        assertEquals("20240101120000", lastQuery.getString("Timestamp"));
        assertEquals("174379", lastQuery.getString("BusinessShortCode"));
        // Password is Base64 of short code + passkey + timestamp: "174379" + "passkey" +
        // "20240101120000".
        assertEquals("174379passkey20240101120000", new String(
                Base64.decode(lastQuery.getString("Password"), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    /**
     * Every call shares the short code, timestamp, passkey and token, so the last-request
     * assertions hold whichever check ran last.
     */
    private static String check(String checkoutRequestId) {
        return new VerifyMbeca().checkTransactionStatus("174379", "20240101120000", "passkey",
                checkoutRequestId, "token", null, null);
    }
}
