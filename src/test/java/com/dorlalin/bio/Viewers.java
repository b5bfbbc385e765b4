package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServers;

/** Test helpers for the viewers: items whose files lie on the stub media server. */
final class Viewers {
    private Viewers() {
    }

    /** Brian's item of the given type whose file, stored on the media server, the viewers download. */
    static void stored(String id, String name, String type, String file, byte[] content) throws IOException {
        Files.write(StubServers.mediaDir().resolve(file), content);
        Market.media(id, name, "Biology", type, "50", 1_000L, 2);
        Market.ref("Media/MediaList/" + id + "/mediaBaseUri").setValue(StubServers.baseUrl() + "media/");
        Market.ref("Media/MediaList/" + id + "/mediaUriName").setValue(file);
        Market.ref("Media/MediaList/" + id + "/mediaUri").setValue(StubServers.baseUrl() + "media/" + file);
        Market.idle();
    }

    /** The bytes of the one shared-storage copy named name in the collection, after checking its folder and that it is no longer pending. */
    static byte[] savedCopy(Context context, Uri collection, String name, String folder) throws IOException {
        try (Cursor row = context.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            assertTrue(name + " saved", row.moveToFirst());
            assertEquals(folder, row.getString(1));
            assertEquals(0, row.getInt(2));
            try (InputStream in = context.getContentResolver().openInputStream(Uri.withAppendedPath(collection, row.getString(0)))) {
                return in.readAllBytes();
            }
        }
    }

    /** Brian's review of mediaId, with the stars as the app stores them ("4.0"). */
    static void review(String id, String mediaId, String rating, long date) {
        Map<String, Object> r = new HashMap<>();
        r.put("reviewId", id);
        r.put("mediaId", mediaId);
        r.put("sellerId", Market.BRIAN);
        r.put("userId", Market.BRIAN);
        r.put("rating", rating);
        r.put("reviewComment", "Good");
        r.put("reviewReply", " ");
        r.put("reviewDate", String.valueOf(date));
        Market.ref("MediaReviews/" + id).setValue(r);
    }
}
