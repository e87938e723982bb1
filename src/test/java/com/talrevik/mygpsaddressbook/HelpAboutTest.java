/*
 * Opens Help and About through MenusTest.open and checks what each shows. Help must show seventeen
 * icon-and-text rows; About must show its title and its text. Both screens then go through
 * sharesTheApp, which fires a toolbar item and expects an ACTION_SEND carrying a store link. The
 * helper takes the menu id because the two screens use different ids for their share item.
 */
package com.talrevik.mygpsaddressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.mygpsaddressbook.sections.AboutApp;
import com.talrevik.mygpsaddressbook.sections.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Help and About: their content, and sharing the app from their menus. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

    /**
     * Fires the item through the toolbar found in the decor view, then takes the next activity the
     * shadow recorded as started. That is the share intent only if no earlier start is still
     * queued.
     */
    private static void sharesTheApp(Activity activity, int menuId) {
        MenusTest.toolbarIn(activity.getWindow().getDecorView()).getMenu().performIdentifierAction(menuId, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void help() {
        HelpActivity activity = MenusTest.open(HelpActivity.class);
        RecyclerView rows = activity.findViewById(R.id.scroll_view);
        // The list is measured and laid out by hand at an exact 1080 by 8000 so the RecyclerView
        // binds its rows. The tall height lets all seventeen rows be children at once; a shorter
        // one would lower the count.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 8000);
        assertEquals(17, rows.getChildCount());
        // The first row must carry the user-modal description text and a drawable in its icon
        // view.
        assertEquals(activity.getString(R.string.desc_user_modal), ((TextView) rows.getChildAt(0).findViewById(R.id.icon_text)).getText().toString());
        assertNotNull(((ImageView) rows.getChildAt(0).findViewById(R.id.icon_image)).getDrawable());
        sharesTheApp(activity, R.id.action_share);
    }

    @Test
    public void about() {
        AboutApp activity = MenusTest.open(AboutApp.class);
        // About's action-bar title is the menu's "About" string.
        assertEquals(activity.getString(R.string.menu_about), activity.getSupportActionBar().getTitle());
        // About's text is reached by position: the content's first child, then that view's first
        // child, then its second child. Reordering the layout breaks these casts.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView about = (TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(1);
        assertTrue(about.getText().toString().startsWith("Find the address where you stand"));
        sharesTheApp(activity, R.id.menu_share);
    }
}
