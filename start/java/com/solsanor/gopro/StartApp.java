package com.solsanor.gopro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.vrtoolkit.cardboard.CardboardView;
import com.solsanor.gopro.api.GPRestAPI;
import com.solsanor.gopro.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the phone does: the launcher opens SplashScreen, the looper runs until the
 * splash has routed on, and each screen reached is saved as target/start/N-Screen.png with the texts
 * it shows printed. The backend stand-in server runs in-process and the app's base URL points at it.
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        System.setProperty(GPRestAPI.BASE_URL_PROPERTY, server.baseUrl());
        System.out.println("Backend stand-in: " + server.baseUrl());
        // The phone's parts: every video source plays for 10 s, and the 360° view's surface exists.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        try {
            Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
            int screen = 1;
            while (activity != null && screen <= 3) {
                View surface = activity.findViewById(R.id.surface_view);
                if (surface instanceof CardboardView) {
                    ((CardboardView) surface).onSurfaceCreated(null, null);
                    ((CardboardView) surface).onSurfaceChanged(null, 1080, 1920);
                }
                settle(2000);
                show(activity, screen++);
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null || !activity.isFinishing()) {
                    break;
                }
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the main looper for about the given time, with pauses so network answers can arrive.
     */
    private static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen " + screen + ": " + activity.getClass().getSimpleName() + " -> " + file + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
