/*
 * Help screen that lists icon and label pairs in a RecyclerView grid and offers a share action in
 * the options menu. The list and its layout manager are rebuilt on every resume, so the column
 * count follows the current orientation.
 */
package com.talrevik.mygpsaddressbook.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.mygpsaddressbook.R;

import java.util.ArrayList;
import java.util.List;

import app.adapters.IconTextAdapter;
import app.model.IndexedLabel;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.IntentFactory;
import app.util.MenuVisibility;

public class HelpActivity extends AppCompatActivity {

    /**
     * Created in onCreate and used only by the share menu item.
     */
    IntentFactory shareHelper;
    private Context context;

    /**
     * Builds a new raw list of 17 IndexedLabel entries, each pairing a drawable with a string
     * resource; the list order is the display order.
     */
    private List buildHelpItems() {
        List helpItems = new ArrayList();
        helpItems.add(new IndexedLabel(R.drawable.ic_account_circle_black_24dp, getString(R.string.desc_user_modal)));
        helpItems.add(new IndexedLabel(R.drawable.ic_account_circle_24dp, getString(R.string.desc_user)));
        helpItems.add(new IndexedLabel(R.drawable.ic_magnify_24dp, getString(R.string.menu_search)));
        helpItems.add(new IndexedLabel(R.drawable.ic_refresh_24dp, getString(R.string.menu_refresh)));
        helpItems.add(new IndexedLabel(R.drawable.ic_mail_open_24dp, getString(R.string.menu_toggle_read)));
        helpItems.add(new IndexedLabel(R.drawable.ic_close_circle_ouline_24dp, getString(R.string.menu_toggle_alert)));
        helpItems.add(new IndexedLabel(R.drawable.ic_delete_24dp, getString(R.string.action_remove_all)));
        helpItems.add(new IndexedLabel(R.drawable.ic_account_convert_circle_24dp, getString(R.string.action_add_dialed_number)));
        helpItems.add(new IndexedLabel(R.drawable.ic_clear_24dp, getString(R.string.action_clear_list)));
        helpItems.add(new IndexedLabel(R.drawable.ic_alarm_24dp, getString(R.string.action_snooze)));
        helpItems.add(new IndexedLabel(R.drawable.ic_bell_ring_24dp, getString(R.string.action_respond)));
        helpItems.add(new IndexedLabel(R.drawable.ic_set_left_center_24dp, getString(R.string.action_select_all_observed)));
        helpItems.add(new IndexedLabel(R.drawable.ic_sort_24dp, getString(R.string.action_sort_list)));
        helpItems.add(new IndexedLabel(R.drawable.ic_preview_24dp, getString(R.string.action_hide_pinned_view)));
        helpItems.add(new IndexedLabel(R.drawable.ic_toggle_hide_24dp, getString(R.string.action_hide_search)));
        helpItems.add(new IndexedLabel(R.drawable.ic_water_drop_24dp, getString(R.string.action_track_selected_odr)));
        helpItems.add(new IndexedLabel(R.drawable.ic_close_circle_black_24dp, getString(R.string.action_remove_selected_odr)));
        return helpItems;
    }

    @Override
    public void onBackPressed() {
        // finish() is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_help);
            context = this;
            shareHelper = new IntentFactory(this);
            final androidx.appcompat.app.ActionBar ab = getSupportActionBar();
            if (ab != null) ab.setTitle(R.string.action_help);
        } catch (Exception e) {
            AppLog.logException("HelpActivity", "onCreate", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_common, menu);
            // Inflates the shared menu, then lets MenuVisibility choose which items the HELP
            // screen shows.
            MenuVisibility.showMenuFor(MenuVisibility.MenuScreen.HELP, menu);
        } catch (Exception e) {
            AppLog.logException("HelpActivity", "onCreateOptionsMenu", e);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_share) {
            // share using native intent
            startActivity(shareHelper.createShareIntent(
                    "Share GPS Address Book App with your friends",
                    "Download the Free App! It is a great App to manage your Contacts/Addresses. "
                            + "Search GPS Address Book on Google Play store or download from the link:\n\n"
                            + "https://play.google.com/store/apps/details?id=com.example.mygpsaddressbook"));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        try {
            RecyclerView recyclerView = findViewById(R.id.scroll_view);
            // 2 columns for landscape/wide displays
            GridLayoutManager layoutManager = new GridLayoutManager(context, AppUtils.isPortrait(context)? 1 : 2);
            recyclerView.setLayoutManager(layoutManager);
            final IconTextAdapter adapter = new IconTextAdapter(context, buildHelpItems());
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            AppLog.logException("HelpActivity", "onResume", e);
        }
        // The adapter is set before super.onResume runs.
        super.onResume();
    }
}
