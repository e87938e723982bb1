/*
 * Checks the announcements screen against a local HTTP server started from AppConfig's base URL
 * and key and fed a JSON array file. Each test starts the server and builds the activity. It then
 * polls with await, idling the main looper between sleeps until Volley's callbacks have run, and
 * reads the laid-out first card or the latest toast. The server is stopped after every test so its
 * port is free for the next one. Tests that change the default time zone or AppConfig.apiKey
 * restore them in finally blocks, since both are process-wide.
 */
package com.talrevik.mygpsaddressbook.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.talrevik.mygpsaddressbook.R;
import com.talrevik.mygpsaddressbook.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import app.util.AppConfig;
import app.util.RequestQueueManager;
import stubs.AppServer;

/** Announcements against the app server stand-in (stubs/AppServer.java). */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {

    /**
     * Set by each test that needs a server. It stays null when a test starts none, which
     * stopServer checks.
     */
    private AppServer server;

    /** Starts the stand-in where AppConfig.baseUrl points (the app.baseUrl property the pom sets). */
    public static AppServer startServer(Path data) throws Exception {
        URI base = URI.create(AppConfig.baseUrl);
        // The app reads AppConfig.baseUrl itself, so the server must listen on that host and port;
        // the host check keeps it on loopback.
        assertEquals("127.0.0.1", base.getHost());
        // The server is given the key the app sends at this moment. If a test later changes
        // AppConfig.apiKey, the app's requests carry a key the server was not started with.
        return AppServer.start(base.getPort(), data, AppConfig.apiKey);
    }

    /** Idles the main looper, where Volley and AsyncTask deliver, until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, roughly ten seconds. The sleep gives the server and network
        // threads time to answer, and the idle runs whatever they posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the condition never held within the limit.
        assertTrue(done.getAsBoolean());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Waits for the list, lays it out and returns its first card. */
    private static View firstCard(Announcements activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.listResults);
        await(() -> list.getAdapter() != null);
        // Without an exact measure and layout the RecyclerView creates no children, and
        // getChildAt(0) would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(0);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheServersAnnouncementsAndSharesOne() throws Exception {
        TestHost.phone();
        server = startServer(Path.of("stubs/announcements.json"));
        Announcements activity = Robolectric.buildActivity(Announcements.class).setup().get();
        View card = firstCard(activity);
        // The progress dialog shown while loading must be closed once the list is filled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.listResults)).getAdapter().getItemCount());
        assertEquals("Favorites on a map", text(card, R.id.announcement_title));
        assertEquals("See every saved place at once", text(card, R.id.announcement_message));
        assertTrue(text(card, R.id.announcement_detail).startsWith("Open News"));
        assertEquals("The GPS Address Book team", text(card, R.id.announcement_sender));
        // Passing the date as the message shows the actual text on failure. Only the day, year,
        // time and zone are pinned, leaving the month and weekday format free.
        assertTrue(text(card, R.id.announcement_date), text(card, R.id.announcement_date).matches(".*17 2024 14:05 UTC"));

        card.findViewById(R.id.btn_share_announcement).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The share may be wrapped in a chooser. If so, the SEND intent is its EXTRA_INTENT;
        // otherwise it is the started intent itself.
        Intent send = Intent.ACTION_CHOOSER.equals(started.getAction())
                ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String plain = send.getStringExtra(Intent.EXTRA_TEXT);
        // The plain text puts the message first and the detail text after a blank line.
        assertTrue(plain, plain.startsWith("See every saved place at once\n\nOpen News"));
        assertTrue(plain, plain.contains("The GPS Address Book team"));
        assertTrue(send.getStringExtra(Intent.EXTRA_HTML_TEXT).startsWith("<html><body><h1>Favorites on a map</h1>"));
    }

    @Test
    public void sentTimeShowsAsUtcInAnyZone() throws Exception {
        TestHost.phone();
        Path data = Files.createTempFile("announcements", ".json");
        // The sent time carries no zone offset.
        Files.writeString(data, "[{\"title\":\"T\",\"teaser\":\"t\",\"message\":\"m\",\"from\":\"f\",\"dateSent\":\"2024-03-10T02:30:00\"}]");
        server = startServer(data);
        TimeZone zone = TimeZone.getDefault();
        // The clocks in this zone jump from 02:00 to 03:00 that day, so a reading as local time
        // could not give 02:30. The expected "02:30 UTC" therefore shows the value is read as UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto")); // 02:30 local does not exist that day
        try {
            String date = text(firstCard(Robolectric.buildActivity(Announcements.class).setup().get()), R.id.announcement_date);
            assertTrue(date, date.matches(".*10 2024 02:30 UTC"));
        } finally {
            // Puts the default zone back so later tests in the same JVM see the original.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void noneGivesTheToastAndARefusedKeyOnlyClosesTheProgress() throws Exception {
        TestHost.phone();
        Path empty = Files.createTempFile("announcements", ".json");
        Files.writeString(empty, "[]");
        server = startServer(empty);
        Announcements activity = Robolectric.buildActivity(Announcements.class).setup().get();
        // The toast appears once the empty list arrives; with "[]" no adapter is ever set.
        await(() -> ShadowToast.getLatestToast() != null);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("There are no Announcements at the moment...", toast.getText().toString());
        assertNull(((RecyclerView) activity.findViewById(R.id.listResults)).getAdapter());

        String key = AppConfig.apiKey;
        // The server keeps the key it was started with, so requests now carry one it refuses.
        AppConfig.apiKey = "not-the-key";
        try {
            // Clears the earlier "no announcements" toast, so the null check below only sees what
            // the second activity shows.
            ShadowToast.reset();
            Robolectric.buildActivity(Announcements.class).setup();
            // Once the refused request's error comes back, the progress dialog closes and no toast
            // is shown for it.
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertNull(ShadowToast.getLatestToast());
        } finally {
            AppConfig.apiKey = key;
        }
    }

    /** A timeout is not sent again without end: the queue's retry policy gives the error back. */
    @Test
    public void aTimedOutRequestIsNotResent() {
        Request<String> request = new StringRequest(AppConfig.notificationsUrl, r -> { }, e -> { });
        RequestQueueManager.getInstance(RuntimeEnvironment.getApplication()).addRequest(request);
        // Cancelling right after adding keeps the request from running; only the retry policy it
        // carries after addRequest is examined.
        request.cancel();
        TimeoutError timeout = new TimeoutError();
        // RetryPolicy.retry throws when no further attempt is allowed. Getting the very same
        // TimeoutError back shows the first timeout already exhausts the policy.
        assertSame(timeout, assertThrows(VolleyError.class, () -> request.getRetryPolicy().retry(timeout)));
    }
}
