/*
 * Runs the app end to end in Robolectric for the start profile. It starts a StandInServer and
 * points both server properties at it, then builds the launcher activity with storage and location
 * permissions granted. Each activity that screen starts is built in turn, until one starts nothing
 * for 20 s. The last screen's visible texts are printed and its decor view is drawn into a PNG
 * file.
 */
package com.landatro.mobilemrb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The start command (README "Start"; {@code mvn -B -q test -Pstart}, not part of the plain test run):
 * starts the stand-in server from stubs/server, launches the manifest's launcher activity in
 * Robolectric with the permissions granted, follows each screen it starts, prints the screen reached
 * with its texts and saves a PNG of it (target/start-screen.png, or -Dstart.png=...).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        // The standin.port system property picks the port; the default 0 is what TestEnv passes
        // for a free one, and server.port() reports the one taken.
        StandInServer server = StandInServer.start(Integer.getInteger("standin.port", 0));
        String base = "http://127.0.0.1:" + server.port() + "/webapp";
        // Both properties are set before any activity is built, so the app's requests go to this
        // server from the first screen on.
        System.setProperty("mobilemrb.server", base);
        System.setProperty("mobilemrb.vote.server", base);
        System.out.println("Stand-in server: " + base);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Each pass builds the screen named by the intent the previous screen started; the loop
        // ends once waitForNextScreen returns null, leaving screen as the last one built.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (next != null) {
            System.out.println("Screen: " + next.getComponent().getClassName());
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            next = waitForNextScreen(screen);
        }
        View decor = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(decor, texts);
        System.out.println("Screen reached: " + screen.getClass().getName() + texts);

        // A decor view that was never laid out has width 0; it then gets an exact 480x800 measure
        // and layout so that drawing has a size to fill.
        int w = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int h = decor.getHeight() > 0 ? decor.getHeight() : 800;
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The -Dstart.png property overrides the path, and the parent directories are created
        // before the file is opened.
        File png = new File(System.getProperty("start.png", "target/start-screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png);
        server.stop();
    }

    /** The intent of the screen the activity starts within 20 s, or null when it stays. */
    private static Intent waitForNextScreen(Activity a) {
        // Each pass first runs pending main-looper work, so a screen that starts the next one from
        // a posted task is seen; the 20 ms sleep gives other threads time to post their results.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Intent started = shadowOf(a).getNextStartedActivity();
            // getNextStartedActivity consumes the intent, so an intent with no component is
            // dropped and the wait goes on, since the caller needs a class name to build.
            if (started != null && started.getComponent() != null) return started;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    private static void collectTexts(View v, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            // A view's text wins over its hint; the hint is printed in brackets only when the text
            // is null or empty.
            if (t != null && t.length() > 0) out.append("\n  ").append(t);
            else if (hint != null && hint.length() > 0) out.append("\n  [").append(hint).append("]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
