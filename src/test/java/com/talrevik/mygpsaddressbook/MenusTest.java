package com.talrevik.mygpsaddressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Each screen's options menu shows the items its onOptionsItemSelected handles, and nothing else. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    /** The action bar the user sees: MainActivity's own Toolbar, or the one AppCompat's decor holds. */
    static Toolbar toolbarIn(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbarIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void eachScreenShowsTheItemsItHandles() {
        TestHost.phone();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Object[][] screens = {
                {MainActivity.class, new int[]{R.id.action_favs, R.id.action_refresh, R.id.action_add, R.id.action_nfc}},
                {FavoritesActivity.class, new int[]{R.id.action_search_bar, R.id.action_favorites_map, R.id.action_settings, R.id.action_refresh, R.id.action_add_favorite}},
                {AddEditFavoriteActivity.class, new int[]{R.id.menu_details, R.id.menu_refresh}},
                {AboutApp.class, new int[]{R.id.menu_share}},
                {HelpActivity.class, new int[]{R.id.action_share}},
                {AdvanceOptionsActivity.class, new int[]{R.id.miscSettings}},
                {Announcements.class, new int[]{R.id.share}},
                {FavoritesOnMap.class, new int[]{}}};
        // Every item of a menu resource is shown by at least one of the screens that inflate it.
        Map<Set<Integer>, Set<Integer>> shownPerResource = new HashMap<>();
        for (Object[] screen : screens) {
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Menu menu = toolbarIn(activity.getWindow().getDecorView()).getMenu();
            Set<Integer> all = new HashSet<>();
            Set<Integer> shown = new HashSet<>();
            for (int i = 0; i < menu.size(); i++) {
                all.add(menu.getItem(i).getItemId());
                if (menu.getItem(i).isVisible()) {
                    shown.add(menu.getItem(i).getItemId());
                }
            }
            assertFalse(((Class<?>) screen[0]).getSimpleName(), all.isEmpty());
            Set<Integer> expected = new HashSet<>();
            for (int id : (int[]) screen[1]) {
                expected.add(id);
            }
            assertEquals(((Class<?>) screen[0]).getSimpleName(), expected, shown);
            shownPerResource.computeIfAbsent(all, k -> new HashSet<>()).addAll(shown);
        }
        for (Map.Entry<Set<Integer>, Set<Integer>> resource : shownPerResource.entrySet()) {
            assertEquals(resource.getKey(), resource.getValue());
        }
    }
}
