// Stand-in for the M-Pesa Daraja SDK's Daraja: hands out an access token and accepts STK pushes, but no payment ever completes.
package com.androidstudy.daraja;

import android.os.Handler;
import android.os.Looper;

import com.androidstudy.daraja.model.AccessToken;
import com.androidstudy.daraja.model.LNMExpress;
import com.androidstudy.daraja.model.LNMResult;
import com.androidstudy.daraja.util.Env;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Daraja {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String accessToken;

    private Daraja(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Opens a session; the listener gets its access token on the main looper. */
    public static Daraja with(String consumerKey, String consumerSecret, Env env, DarajaListener<AccessToken> listener) {
        Daraja daraja = new Daraja(UUID.randomUUID().toString().replace("-", ""));
        daraja.main.post(() -> listener.onResult(new AccessToken(daraja.accessToken)));
        return daraja;
    }

    /**
     * Accepts an STK push for a positive amount and a phone number, answering with its checkout request id.
     * The phone never receives a prompt, so the payment stays unpaid.
     */
    public void requestMPESAExpress(LNMExpress request, DarajaListener<LNMResult> listener) {
        if (!isAmount(request.Amount) || request.PhoneNumber == null || !request.PhoneNumber.matches("\\+?\\d{9,15}")) {
            main.post(() -> listener.onError("Bad Request - Invalid PhoneNumber or Amount"));
            return;
        }
        String stamp = new SimpleDateFormat("ddMMyyyyHHmmssSSS", Locale.US).format(new Date());
        String suffix = Long.toString(Math.abs(UUID.randomUUID().getLeastSignificantBits()) % 100000);
        LNMResult result = new LNMResult(suffix + "-" + stamp, "ws_CO_" + stamp + suffix, "0",
                "Success. Request accepted for processing", "Success. Request accepted for processing");
        main.post(() -> listener.onResult(result));
    }

    private static boolean isAmount(String amount) {
        try {
            return amount != null && Double.parseDouble(amount) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
