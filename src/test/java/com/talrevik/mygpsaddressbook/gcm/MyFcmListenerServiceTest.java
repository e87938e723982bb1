/*
 * Stands in for the push service by calling MyFcmListenerService's onMessageReceived and
 * onNewToken directly. It then checks the posted notifications, the values stored in MiscPrefs,
 * Robolectric's captured logs and the tokens the stub AppServer recorded. Each test starts from
 * TestHost.phone; the token tests start the stub server through AnnouncementsTest.startServer, and
 * stopServer shuts it after every test. TestHost.idle follows each onNewToken whose outcome is
 * asserted, so queued main-looper work, including broadcasts, runs before the assertions.
 */
package com.talrevik.mygpsaddressbook.gcm;

import static com.talrevik.mygpsaddressbook.sections.AnnouncementsTest.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.TestHost;
import com.talrevik.mygpsaddressbook.sections.Announcements;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import app.util.AppConfig;
import app.util.MiscPrefs;
import stubs.AppServer;

/** Push messages and the push token; FCM's part is played by calling the service's methods. */
@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    /**
     * Stays null in tests that never start the server, which is why stopServer checks it.
     */
    private AppServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Arguments are key, value pairs: message("title", "Road closed") adds one entry, and an odd
     * count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static RemoteMessage message(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("x@gcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            builder.addData(data[i], data[i + 1]);
        }
        return builder.build();
    }

    private static void vibrateSetting(Application app, boolean on) {
        // commit() writes synchronously, so the setting is stored before the service runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chkVibrateOnNotification", on).commit();
        MainActivity.isVibrateEnabled = !on; // not yet loaded, as when a push starts the process: the stored setting decides
    }

    private static boolean logged(String text) {
        // Matches any log captured so far whose message contains the text, not only an exact
        // match.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensAnnouncements() {
        Application app = TestHost.phone();
        // Vibration is off, so the plain channel is expected below rather than the vibrate one.
        vibrateSetting(app, false);
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        service.onMessageReceived(message("title", "Road closed", "teaser", "Detour ahead",
                "message", "Use Main Street until Friday", "MessageFrom", "City Hall"));

        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("otd_gps_notification", n.getChannelId());
        assertEquals("Road closed", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Detour ahead", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Use Main Street until Friday", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("City Hall", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertTrue(shadowOf(n.contentIntent).isImmutable()); // refused without it from target SDK 31
        // The saved intent is the one wrapped in the PendingIntent, that is, what a tap would
        // start.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Announcements.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void noTitleNoNotificationAndVibrateSettingPicksTheChannel() {
        Application app = TestHost.phone();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // A teaser and a message without a title key: nothing is posted.
        service.onMessageReceived(message("teaser", "Detour ahead", "message", "Use Main Street"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        vibrateSetting(app, true);
        service.onMessageReceived(message("title", "Road closed"));
        // get(0) is this message's notification, since the titleless message before it posted
        // nothing.
        assertEquals("otd_gps_notification_vibrate", shadowOf(manager).getAllNotifications().get(0).getChannelId());
    }

    @Test
    public void newTokenIsStoredPostedSignedAndReportedToMainActivity() throws Exception {
        Application app = TestHost.phone();
        server = startServer(Path.of("stubs/announcements.json"));
        // LocalBroadcastManager's singleton would keep an earlier test's application (and its prefs).
        Field single = LocalBroadcastManager.class.getDeclaredField("mInstance");
        single.setAccessible(true);
        single.set(null, null);
        // Runs MainActivity through setup, then pause and resume; the next assertion needs
        // verifyTokenSavedOnServer to have been logged during this.
        Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
        assertTrue(logged("verifyTokenSavedOnServer"));

        Robolectric.buildService(MyFcmListenerService.class).create().get().onNewToken("token-1");
        // phone() made AsyncTasks run inline, so idling the main looper is enough to deliver
        // whatever the token task posted.
        TestHost.idle();
        MiscPrefs prefs = new MiscPrefs(app);
        // Counted rather than just found: the server result must reach the receiver exactly once
        // after the pause and resume.
        assertEquals(1, ShadowLog.getLogs().stream().filter(item -> item.msg.contains("BroadcastReceiver - Server - true")).count());
        assertEquals("token-1", prefs.getString("registeredID"));
        assertEquals(1, prefs.getInt("App_Version"));
        assertTrue(prefs.getBoolean("SavedOnServer"));
        // The stub server recorded the token, so it was posted and not only stored.
        assertTrue(server.registeredIDs.contains("token-1"));

        // FCM refreshes the token after that one was saved: the new one reaches the server too.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onNewToken("token-4");
        TestHost.idle();
        assertTrue(server.registeredIDs.contains("token-4"));
    }

    @Test
    public void serverAnswersDecideSavedOnServer() throws Exception {
        Application app = TestHost.phone();
        server = startServer(Path.of("stubs/announcements.json"));
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        MiscPrefs prefs = new MiscPrefs(app);

        // Sent again after the app's data was cleared: the server already has it.
        service.onNewToken("token-2");
        TestHost.idle();
        // Cleared locally only; the server still holds token-2 from the call above.
        prefs.putBoolean("SavedOnServer", false);
        service.onNewToken("token-2");
        TestHost.idle();
        assertTrue(logged("Token already exists on the server..."));
        // The server's already-exists answer also counts as saved.
        assertTrue(prefs.getBoolean("SavedOnServer"));

        // A blank token is ignored; a key the server refuses leaves SavedOnServer false.
        service.onNewToken(" ");
        // Checked without idling: the blank token leaves the stored token at token-2.
        assertEquals("token-2", prefs.getString("registeredID"));
        String key = AppConfig.apiKey;
        // AppConfig.apiKey is static, so the finally block puts the real key back for later tests
        // even if an assertion fails.
        AppConfig.apiKey = "not-the-key";
        try {
            // Reset first so the false read below comes from this refused request alone.
            prefs.putBoolean("SavedOnServer", false);
            service.onNewToken("token-3");
            TestHost.idle();
            // The token is stored locally even though the server refused it.
            assertEquals("token-3", prefs.getString("registeredID"));
            assertFalse(prefs.getBoolean("SavedOnServer"));
            assertFalse(server.registeredIDs.contains("token-3"));
        } finally {
            AppConfig.apiKey = key;
        }
    }
}
