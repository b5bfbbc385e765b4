package com.dorlalin.bio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.StubData;
import com.google.firebase.auth.FirebaseAuth;
import com.pdfview.PDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): runs one activity under Robolectric the way a launcher or
 * {@code am start} does, prints the texts it shows and saves its picture to target/start.png.
 * -Dstart.activity=.Name (default: the manifest's launcher), -Dstart.extras=key=value,key2=value2,
 * -Dstart.click=viewId,viewId2 (views tapped in turn before the texts are printed),
 * -Dstart.user=email:password (an account of the data file signed in first),
 * -Dstart.menu=itemId (an item of the screen's options menu picked first; the screen it opens is shown).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubData.reset();
        StubServers.start();

        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's device has no ANDROID_ID: give it the one the data file's profiles hold as loggedDevice.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
        // Robolectric's media player plays a sound only when told how long it lasts, as a device reads it from the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // -Dstart.user=email:password signs that account in first, as the login screen would.
        String user = System.getProperty("start.user", "");
        if (user.contains(":")) {
            FirebaseAuth.getInstance().signInWithEmailAndPassword(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
            shadowOf(Looper.getMainLooper()).idle();
        }
        String name = System.getProperty("start.activity", "");
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (!name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name);
        } else if (intent == null) {
            throw new IllegalStateException("The manifest has no MAIN/LAUNCHER activity yet: name one with -Dstart.activity=.Name");
        }
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            if (extra.contains("=")) intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        // -Dstart.menu=itemId picks that item of the screen's options menu; the screen it opens is the one shown.
        String item = System.getProperty("start.menu", "");
        if (!item.isEmpty()) {
            Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
            activity.onCreateOptionsMenu(menu);
            MenuItem picked = menu.findItem(context.getResources().getIdentifier(item, "id", context.getPackageName()));
            System.out.println("== menu: " + picked.getTitle());
            activity.onOptionsItemSelected(picked);
            Intent next = shadowOf(activity).getNextStartedActivity();
            screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, next).setup().get();
            settle();
        }
        // -Dstart.click=id1,id2 taps those views in turn, as a user would.
        for (String id : System.getProperty("start.click", "").split(",")) {
            if (id.isEmpty()) continue;
            activity.findViewById(context.getResources().getIdentifier(id, "id", context.getPackageName())).performClick();
            settle();
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + screen.getName());
        printTexts(decor);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/start.png");
        StubServers.stop();
    }

    /** Runs the main looper for two seconds, so that work on other threads (downloads, image loads) posts back. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println(shown);
        }
        if (view instanceof PDFView && ((PDFView) view).getShownFile() != null) {
            System.out.println("[PDF shown] " + ((PDFView) view).getShownFile().getName());
        }
        if (view instanceof VideoView && shadowOf((VideoView) view).getVideoURIString() != null) {
            System.out.println("[video] " + shadowOf((VideoView) view).getVideoURIString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
