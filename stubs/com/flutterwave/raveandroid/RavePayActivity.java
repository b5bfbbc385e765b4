// Stand-in for Flutterwave's RavePayActivity: the pay screen, which ends at once with the cancelled result.
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RavePayActivity extends Activity {
    public static final int RESULT_SUCCESS = RESULT_FIRST_USER;
    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;
    public static final int RESULT_CANCELLED = RESULT_FIRST_USER + 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String txRef = getIntent().getStringExtra("txRef");
        // The result is always RESULT_CANCELLED, whereas the real screen can also return success
        // or error.
        setResult(RESULT_CANCELLED, new Intent().putExtra("response",
                "{\"status\":\"cancelled\",\"message\":\"Transaction cancelled\",\"txRef\":\"" + txRef + "\"}"));
        finish();
    }
}
