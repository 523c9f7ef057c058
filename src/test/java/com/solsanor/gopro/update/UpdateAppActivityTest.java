/*
 * Checks that UpdateAppActivity's update button starts an ACTION_VIEW intent for the store details
 * page of the id shown. It also checks that a dispatched update-not-required event finishes a live
 * screen but not one already destroyed. A first instance is built and destroyed and a second is
 * kept alive, so the event may reach only the second.
 */
package com.solsanor.gopro.update;

import android.content.Intent;
import android.widget.Button;

import com.solsanor.generic.utils.EventDispatcher;
import com.solsanor.gopro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J14: the update button opens this application's store page; the screen hears the dispatcher
 * while it lives and no longer once destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppActivityTest {

    @Test
    public void updateButtonOpensStorePageAndListenerFollowsScreenLife() {
        ActivityController<UpdateAppActivity> gone = Robolectric.buildActivity(UpdateAppActivity.class).setup();
        // Destroyed before the event is sent; if it were still registered with the singleton
        // dispatcher it would finish too, which the last assertion rules out.
        gone.pause().stop().destroy();
        UpdateAppActivity screen = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();

        Button update = (Button) screen.findViewById(R.id.update);
        assertTrue(update.isShown());
        update.performClick();
        // Robolectric records the started intent instead of launching anything.
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.gopro.goprovr", store.getDataString());

        EventDispatcher.getInstance().dispatch(AppUpdateListener.EVENT_UPDATE_NOT_REQUIRED);
        assertTrue(screen.isFinishing());
        assertFalse(gone.get().isFinishing());
    }
}
