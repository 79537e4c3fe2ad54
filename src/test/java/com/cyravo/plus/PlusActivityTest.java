/*
 * Robolectric tests that PlusActivity passes what it receives to the game's static handlers: app
 * links to AppLinkHandler, notification extras to NotificationReceiver and in-app messages to
 * DotsAppboyListener. Each value is fetched once and is null afterwards.
 */
package com.cyravo.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import com.appboy.unity.AppboyUnityNativeInAppMessageManagerListener;
import com.cyravo.appboy.DotsAppboyListener;
import com.cyravo.applinks.AppLinkHandler;
import com.cyravo.applinks.NotificationReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlusActivityTest {
    private static Intent link(String link) {
        // ACTION_VIEW with a URI as its data, the form that AppLinkHandler.onNewIntent keeps.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void appLinksReachTheGameOnceEach() {
        ActivityController<PlusActivity> game = Robolectric.buildActivity(PlusActivity.class, link("com.cyravo.plus://level/3")).setup();
        assertEquals("com.cyravo.plus://level/3", AppLinkHandler.getAppLink());
        // The first fetch empties the slot, so a second fetch gives null.
        assertNull(AppLinkHandler.getAppLink());

        game.newIntent(link("com.cyravo.plus://shop"));
        assertEquals("com.cyravo.plus://shop", AppLinkHandler.getAppLink());
        // An intent with no data stores nothing, so the slot stays empty after the previous fetch.
        game.newIntent(new Intent());
        assertNull(AppLinkHandler.getAppLink());

        // A re-created activity gets saved state and does not hand its launch link over again.
        game.recreate();
        assertNull(AppLinkHandler.getAppLink());
    }

    @Test
    public void notificationExtrasReachTheGameAsJson() throws Exception {
        // One String extra and one int extra; a length of 2 shows nothing besides them was added,
        // and getInt works because 5 stays a JSON number.
        Intent opened = new Intent().putExtra("campaign", "winter").putExtra("reward", 5);
        Robolectric.buildActivity(PlusActivity.class, opened).setup();
        JSONObject data = new JSONObject(NotificationReceiver.getNotificationData());
        assertEquals(2, data.length());
        assertEquals("winter", data.getString("campaign"));
        assertEquals(5, data.getInt("reward"));
        assertNull(NotificationReceiver.getNotificationData());

        // The default launch intent has no extras, so nothing new is stored.
        Robolectric.buildActivity(PlusActivity.class).setup();
        assertNull(NotificationReceiver.getNotificationData());
    }

    @Test
    public void inAppMessageReachesTheGame() {
        Robolectric.buildActivity(PlusActivity.class).setup();
        // Delivers a message as the SDK would; it reaches DotsAppboyListener only if the activity
        // registered that listener during setup.
        AppboyUnityNativeInAppMessageManagerListener.getInstance().deliverInAppMessage("{\"message\":\"Sale\"}");
        assertEquals("{\"message\":\"Sale\"}", DotsAppboyListener.getInAppMessage());
        assertNull(DotsAppboyListener.getInAppMessage());
    }
}
