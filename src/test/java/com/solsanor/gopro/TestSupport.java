package com.solsanor.gopro;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.solsanor.gopro.api.GPRestAPI;
import com.solsanor.gopro.model.UserManager;
import com.solsanor.gopro.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the backend stand-in server (one per test sandbox, reset for each test, with
 * the app's base URL pointed at it), sign-in, and a main-looper pump for answers from the network.
 */
public final class TestSupport {
    private static StubServer server;
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private TestSupport() {
    }

    public static StubServer server() throws Exception {
        // Screens left open by earlier tests stay registered on the shared LocalBroadcastManager;
        // a fresh one keeps their stale lists from reloading in this test.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Glide outlives the test too; a load whose answer an earlier test dropped holds its URL.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        if (server == null) {
            server = StubServer.start(0);
        } else {
            server.reset();
        }
        System.setProperty(GPRestAPI.BASE_URL_PROPERTY, server.baseUrl());
        return server;
    }

    /**
     * Signs the stand-in's first user in through UserManager.
     */
    public static void signIn() {
        final boolean[] done = {false};
        UserManager.getInstance().login("demo@example.com", "demo1234", (token, success, e, status) -> done[0] = success);
        if (!await(() -> done[0])) {
            throw new AssertionError("sign-in failed");
        }
    }

    /**
     * Opens a screen as the launcher would, kept so closeScreens can destroy it.
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Destroys the screens open() opened, so they stop listening for later tests' broadcasts.
     */
    public static void closeScreens() {
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        screens.clear();
    }

    /**
     * Runs the main looper for about the given time, pausing so network answers can arrive.
     */
    public static void settle(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the main looper until the condition holds, for 10 s at most; returns the condition.
     */
    public static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            settle(50);
        }
        return condition.getAsBoolean();
    }
}
