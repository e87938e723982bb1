/*
 * Fetches announcements from a web service and lists them as cards. Each time the activity
 * resumes, loadAnnouncements shows a progress dialog and queues a Volley GET that carries an API
 * key header; the response listener turns each JSON object into a TextRecord and gives the list to
 * an AnnouncementAdapter in a single-column grid. The response listener, the error listener and
 * onPause all dismiss the progress dialog. The menu offers a share action for the app.
 */
package com.talrevik.mygpsaddressbook.sections;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.mygpsaddressbook.R;

import app.adapters.AnnouncementAdapter;
import app.model.TextRecord;
import app.util.AppConfig;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.IntentFactory;
import app.util.MenuVisibility;
import app.util.ProgressHelper;
import app.util.RequestQueueManager;
import app.util.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Announcements extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView announcementsList;
    private IntentFactory shareHelper;
    private ProgressHelper progressDialog;
    private final String TAG = this.getClass().getSimpleName();
    private AnnouncementAdapter adapter = null;
    /**
     * Untyped list of TextRecord items, rebuilt on every successful response.
     */
    private List announcements = null;
    private JSONArray response = null;
    /**
     * Service address with a projectID query parameter appended.
     */
    private final String announcementsUrl = AppConfig.notificationsUrl +
            "?projectID=YOUR_PROJECT_ID";
    /**
     * Scratch fields, overwritten for each JSON object in the response loop.
     */
    private String title, teaser, message, from, dateSent;
    private TextRecord announcement;
    public Context context;

    private void loadAnnouncements() {
        try {
            // Called from onResume, so the list is fetched again each time the screen returns to
            // the foreground.
            progressDialog.showProgress("Getting Latest Announcements...");
            JsonArrayRequest request = new JsonArrayRequest(
                    Request.Method.GET, announcementsUrl, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                Announcements.this.response = response;
                                announcements = new ArrayList();
                                // Each field is read with getString, which throws if a key is
                                // missing; the catch below then abandons the whole response, so
                                // one bad item means no new list is set.
                                for (int i = 0; i < Announcements.this.response.length(); i++) {
                                    JSONObject thisResponse = Announcements.this.response.getJSONObject(i);
                                    title = thisResponse.getString("title");
                                    teaser = thisResponse.getString("teaser");
                                    message = thisResponse.getString("message");
                                    from = thisResponse.getString("from");
                                    dateSent = thisResponse.getString("dateSent");
                                    // The pattern has no time zone; the server's times are UTC,
                                    // as the cards show them. parse(String) ignores trailing text,
                                    // so a fractional-seconds or zone suffix after the seconds is
                                    // dropped.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date sentDate = sdf.parse(dateSent);

                                    announcement = new TextRecord(title, teaser, message, from, sentDate);
                                    announcements.add(announcement);
                                }

                                // An empty JSON array such as [] arrives here with no items and
                                // only shows a toast.
                                if (announcements.isEmpty()) {
                                    ToastHelper.showLayoutToast(context,
                                            "There are no Announcements at the moment...");
                                } else {
                                    AppUtils.isPortrait(context);
                                    // One column, so each announcement takes the full width.
                                    int spanCount = 1;
                                    RecyclerView.LayoutManager layout =
                                            new GridLayoutManager(context, spanCount);

                                    announcementsList.setLayoutManager(layout);

                                    // A new adapter is created on each load instead of updating
                                    // the old one.
                                    adapter = new AnnouncementAdapter(context, announcements);
                                    announcementsList.setAdapter(adapter);
                                }
                            } catch (Exception ex) {
                                AppLog.logException(TAG, "getAnnouncements -- onResponse", ex);
                            } finally {
                                // Runs after success, an empty result or a parse failure alike, so
                                // the progress dialog is closed after any response.
                                progressDialog.dismissProgress();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP errors are only logged; the screen keeps whatever it showed
                    // before.
                    AppLog.logError(TAG, "onErrorResponse", error.getMessage());
                    progressDialog.dismissProgress();
                }
            }){
                //API key header
                @Override
                public Map getHeaders(){
                    // Adds the API key header from AppConfig to this request.
                    Map params = new HashMap();
                    params.put(AppConfig.apiKeyHeader, AppConfig.apiKey);

                    return params;
                }
            };

            // Sent through the app's shared queue; by Volley's default the listeners run later on
            // the main thread.
            RequestQueueManager.getInstance(context).addRequest(request);
        }catch (Exception e){
            AppLog.logException(TAG, "getAnnouncements", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sits outside the try, so a failure there is not caught here.
        super.onCreate(savedInstanceState);

        try {
            context = this;
            setContentView(R.layout.activity_listview);

            shareHelper = new IntentFactory(this);
            // Views and helpers are set up here; the network load waits for onResume.
            announcementsList = findViewById(R.id.listResults);
            progressDialog = new ProgressHelper(this);

            ActionBar ab = getSupportActionBar();

            if (ab != null) {
                // The title is set only when the theme supplies an action bar.
                ab.setTitle(R.string.announcements_activity);
            }
        } catch (Exception e) {
            AppLog.logException(TAG, "onCreate", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_main, menu);

            MenuVisibility.showMenuFor(MenuVisibility.MenuScreen.ANNOUNCEMENTS, menu);
        } catch (Exception e) {
            AppLog.logException(TAG, "onCreateOptionsMenu", e);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.share) {
            // Builds a share intent through IntentFactory with a fixed subject and a message that
            // holds the store link.
            Intent intent = shareHelper.createShareIntent("Share GPS Address Book App with your friends",
                    "Download the Free App! It is a great App to manage your Contacts/Addresses. Search GPS Address Book on Google Play store or download from the link:\n\nhttps://play.google.com/store/apps/details?id=com.example.mygpsaddressbook");

            startActivity(intent);
        }
        // The superclass still receives every item, including share.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            // The progress dialog is closed when the screen pauses even if a request is still
            // running; the request itself is not cancelled.
            progressDialog.dismissProgress();
        } catch (Exception e) {
            AppLog.logException(TAG, "onPause", e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            loadAnnouncements();
        } catch (Exception e) {
            AppLog.logException(TAG, "onResume", e);
        }
    }

    @Override
    public void onClick(View v) {
    }
}
