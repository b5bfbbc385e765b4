package com.dorlalin.bio.mbia;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks M-Pesa for the status of an STK push. The system property "mpesa.url", when set, replaces
 * the query address.
 */
public class VerifyMbeca {
    private static final String QUERY_URL = "https://api.safaricom.co.ke/mpesa/stkpushquery/v1/query";

    /**
     * Runs on the calling thread. Answers "Bought" when paid, "0" for insufficient funds,
     * "Canceled", "timeout", "pinError", "Invalid" for any other failed payment, "Pending" while
     * M-Pesa is still processing it, or the error met when the status could not be read.
     */
    public String checkTransactionStatus(String shortCode, String timestamp, String passKey,
                                         String checkoutRequestId, String accessToken,
                                         Context context, ProgressDialog progressDialog) {
        try {
            String password = Base64.encodeToString((shortCode + passKey + timestamp)
                    .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            JSONObject query = new JSONObject()
                    .put("BusinessShortCode", shortCode)
                    .put("Password", password)
                    .put("Timestamp", timestamp)
                    .put("CheckoutRequestID", checkoutRequestId);

            HttpURLConnection connection = (HttpURLConnection)
                    new URL(System.getProperty("mpesa.url", QUERY_URL)).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return in == null ? "Error: HTTP " + code : status(new JSONObject(read(in)));
        } catch (IOException | JSONException e) {
            return "Error: " + e;
        }
    }

    private static String status(JSONObject answer) {
        if (!answer.has("ResultCode")) {
            // M-Pesa answers this error while the customer has not yet finished the payment.
            return "500.001.1001".equals(answer.optString("errorCode"))
                    ? "Pending" : "Error: " + answer.optString("errorMessage");
        }
        switch (answer.optString("ResultCode")) {
            case "0":
                return "Bought";
            case "1":
                return "0";
            case "1032":
                return "Canceled";
            case "1037":
            case "1019":
                return "timeout";
            case "2001":
                return "pinError";
            default:
                return "Invalid";
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
