/*
 * Opens each screen in the table on a simulated phone that has NFC, finds the Toolbar in its
 * window, and checks that the ids of its visible menu items equal the ids listed for that screen.
 * toolbarIn searches the view tree depth first, open builds and settles an activity, and the
 * single test walks the table calling both. A row holding only a class requires that no menu item
 * be visible.
 */
package com.talrevik.mygpsaddressbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.talrevik.mygpsaddressbook.sections.AboutApp;
import com.talrevik.mygpsaddressbook.sections.AddEditFavoriteActivity;
import com.talrevik.mygpsaddressbook.sections.AdvanceOptionsActivity;
import com.talrevik.mygpsaddressbook.sections.Announcements;
import com.talrevik.mygpsaddressbook.sections.FavoritesActivity;
import com.talrevik.mygpsaddressbook.sections.FavoritesOnMap;
import com.talrevik.mygpsaddressbook.sections.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

/** Each screen's options menu shows the items its onOptionsItemSelected handles, and nothing else. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    /** The action bar the user sees: MainActivity's own Toolbar, or the one AppCompat's decor holds. */
    static Toolbar toolbarIn(View view) {
        // Searches depth first in child order, descending only through ViewGroups that are not
        // Toolbars, so the first Toolbar met is returned without looking inside it.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof Toolbar) && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbarIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // Reached when no child held a Toolbar, so a leaf or a tree without one gives null.
        return view instanceof Toolbar ? (Toolbar) view : null;
    }

    static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Runs main-looper work due within the next second, so anything the screen posted with a
        // delay up to then has run before its menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void eachScreenShowsTheItemsItHandles() {
        TestHost.phone();
        // NFC is reported both as a system feature and as present hardware; MainActivity's row
        // expects action_nfc under this setup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Object[][] screens = {
                {MainActivity.class, R.id.action_favs, R.id.action_refresh, R.id.action_add, R.id.action_nfc},
                {FavoritesActivity.class, R.id.action_search_bar, R.id.action_favorites_map, R.id.action_settings, R.id.action_refresh, R.id.action_add_favorite},
                {AddEditFavoriteActivity.class, R.id.menu_details, R.id.menu_refresh},
                {AboutApp.class, R.id.menu_share},
                {HelpActivity.class, R.id.action_share},
                {AdvanceOptionsActivity.class},
                {Announcements.class},
                {FavoritesOnMap.class}};
        for (Object[] screen : screens) {
            // A screen without a Toolbar would fail here with a NullPointerException rather than
            // an assertion.
            Menu menu = toolbarIn(open((Class<? extends Activity>) screen[0]).getWindow().getDecorView()).getMenu();
            Set<Integer> shown = new TreeSet<>();
            for (int i = 0; i < menu.size(); i++) {
                // Hidden items are left out, so a menu may inflate items it does not show.
                if (menu.getItem(i).isVisible()) {
                    shown.add(menu.getItem(i).getItemId());
                }
            }
            Set<Integer> expected = new TreeSet<>();
            // Index 0 holds the class, so the ids start at 1; both sets are TreeSets, so item
            // order does not affect the comparison.
            for (int i = 1; i < screen.length; i++) {
                expected.add((Integer) screen[i]);
            }
            // The simple class name labels a failure with the screen whose menu differed.
            assertEquals(((Class<?>) screen[0]).getSimpleName(), expected, shown);
        }
    }
}
