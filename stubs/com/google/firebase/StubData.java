// Stand-in support, not a Firebase class: reads the data file (stubs/data.json, or -Dstub.data=FILE) for the Database and Auth stand-ins.
package com.google.firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The data file holds two sections: "database", the Realtime Database tree, and "auth", the
 * accounts by uid, each with "email" and "password".
 */
public final class StubData {
    private StubData() {
    }

    /** Back to the data file: its tree and accounts are read again, listeners are dropped, nobody is signed in. */
    public static void reset() {
        FirebaseDatabase.resetStub();
        FirebaseAuth.resetStub();
    }

    /** One section of the data file, read afresh; empty when the file lacks it. */
    public static JSONObject section(String name) {
        String file = System.getProperty("stub.data", "stubs/data.json");
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            JSONObject section = data.optJSONObject(name);
            return section == null ? new JSONObject() : section;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the stand-in data file " + Paths.get(file).toAbsolutePath(), e);
        }
    }
}
