/*
 * Tests local database backups across AdvanceOptionsActivity and the RestoreDeleteDBSimple list
 * screen. Each test starts from an empty database in write-ahead-log mode, as on a device. Static
 * helpers answer the latest AlertDialog, read the latest toast whether plain or custom-laid-out,
 * and press the screen's first options-menu item, and the tests chain these to back up, restore
 * the selected backup, restore a file marked with an older schema version, and delete selected
 * backups listed oldest first.
 */
package com.talrevik.mygpsaddressbook.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.R;
import com.talrevik.mygpsaddressbook.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.places.FavoritesDataSource;
import app.places.FavoritesDatabaseHelper;
import app.places.Place;
import app.places.RestoreDataSource;
import app.places.RestoreEntry;
import app.util.FileBackupManager;

/** Local backups: list, count on tap, restore the selected one, delete the selected ones. */
@RunWith(RobolectricTestRunner.class)
public class RestoreDeleteDBSimpleTest {

    private Application app;

    /**
     * A fresh database (TestHost.phone), opened in write-ahead-log mode as SQLiteOpenHelper does on
     * a phone (Android 9+); Robolectric would keep the journal in memory.
     */
    static void freshDatabase(Application app) throws Exception {
        // TestHost.phone gives a fresh database, which getInstance then opens so WAL can be
        // switched on.
        TestHost.phone();
        FavoritesDatabaseHelper.getInstance(app);
        // With WAL the latest writes may sit in a -wal file instead of the main .db file, the case
        // backups and restores must handle.
        FavoritesDatabaseHelper.database.enableWriteAheadLogging();
    }

    /**
     * Name and street are both the street, so each place is told apart by its street; province is
     * set to "Ottawa".
     */
    static Place place(String street) {
        Place p = new Place();
        p.name = street;
        p.street = street;
        p.province = "Ottawa";
        return p;
    }

    /**
     * Presses the positive or negative button of the latest AlertDialog, then lets the queued work
     * run.
     */
    static void answer(boolean yes) {
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
    }

    /** Text of the latest toast, plain or laid out by ToastHelper.showLayoutToast. */
    static String toast() {
        // Custom toasts carry a view holding R.id.toast_text; plain ones have none and are read
        // through the shadow.
        Toast t = ShadowToast.getLatestToast();
        View v = t.getView();
        return v == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) v.findViewById(R.id.toast_text)).getText().toString();
    }

    /**
     * Builds the screen's menu and selects its first item, the one that restores or deletes the
     * selection.
     */
    static void clickMenu(RestoreDeleteDBSimple screen) {
        RoboMenu menu = new RoboMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.getItem(0));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        freshDatabase(app);
        // Lets the same place be added more than once without rejection.
        MainActivity.allowDuplicates = true;
    }

    @Test
    public void backupListedThenRestoredBringsBackItsFavorites() throws Exception {
        FavoritesDataSource favorites = new FavoritesDataSource(app);
        favorites.addFavorite(place("1 Main St"), false);

        AdvanceOptionsActivity options = Robolectric.buildActivity(AdvanceOptionsActivity.class).setup().get();
        options.findViewById(R.id.backupBtn).performClick();
        // Confirming the backup dialog writes the file and records one history entry counting 1
        // favorite.
        answer(true);
        List<RestoreEntry> history = new RestoreDataSource(app).getAllRestores();
        assertEquals(1, history.size());
        assertEquals(1, history.get(0).getTotal());
        assertTrue(new File(history.get(0).getPath()).isFile());

        // This second favorite exists only after the backup, so a correct restore removes it.
        favorites.addFavorite(place("2 Oak St"), false);
        assertEquals(2, favorites.getFavoritesCount());

        options.findViewById(R.id.restoreBtn).performClick();
        Intent started = shadowOf(options).getNextStartedActivity();
        assertEquals(RestoreDeleteDBSimple.class.getName(), started.getComponent().getClassName());
        RestoreDeleteDBSimple screen = Robolectric.buildActivity(RestoreDeleteDBSimple.class, started).setup().get();
        assertEquals("Restore Backups", screen.getSupportActionBar().getTitle());
        ListView list = screen.findViewById(R.id.backupFavList);
        assertEquals(1, list.getCount());
        assertEquals(history.get(0).getTitle(), list.getItemAtPosition(0));

        // Tapping a row both selects it and toasts its title with the backup's favorite count.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(toast(), toast().endsWith("Total Addresses: 1"));
        clickMenu(screen);
        answer(true);

        List<Place> shown = new FavoritesDataSource(app).searchFavorites(null, null, null);
        assertEquals(1, shown.size());
        assertEquals("1 Main St", shown.get(0).street);
    }

    @Test
    public void restoringABackupFromAnOlderVersionKeepsItsFavorites() throws Exception {
        new FavoritesDataSource(app).addFavorite(place("1 Main St"), false);
        // Closing the helper folds the WAL into FAVORITES.db so the copied file holds the
        // favorite.
        FavoritesDatabaseHelper.getInstance(app).close();
        File backup = new File(new FileBackupManager(app).getExternalDirectory("MyGPS-Addressbook/Backups"), "old.db");
        Files.copy(app.getDatabasePath("FAVORITES.db").toPath(), backup.toPath());
        try (SQLiteDatabase old = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Version 2 marks the copy as left by an older schema, so the restore must upgrade it
            // instead of losing rows.
            old.setVersion(2); // as an older version of the app left it
        }
        assertTrue(new FileBackupManager(app).restoreDatabaseFromBackup("old.db"));
        assertEquals(1, new FavoritesDataSource(app).getFavoritesCount());
    }

    @Test
    public void listsEveryBackupOldestFirstAndDeletesTheSelectedOnes() throws Exception {
        File dir = new FileBackupManager(app).getExternalDirectory("MyGPS-Addressbook/Backups");
        String[] names = {"b.db", "a.db", "c.db"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            assertTrue(f.createNewFile());
            // Modified times 3,000,000, 1,000,000 and 2,000,000 ms give oldest-first order a.db,
            // c.db, b.db.
            f.setLastModified(new long[]{3000000, 1000000, 2000000}[i]);
        }
        AdvanceOptionsActivity options = Robolectric.buildActivity(AdvanceOptionsActivity.class).setup().get();
        options.findViewById(R.id.deleteBtn).performClick();
        // The delete button clears the restore flag, so the same screen opens in delete mode.
        assertFalse(MainActivity.isRestoreMode);
        RestoreDeleteDBSimple screen = Robolectric.buildActivity(RestoreDeleteDBSimple.class,
                shadowOf(options).getNextStartedActivity()).setup().get();
        assertEquals("Delete Backups", screen.getSupportActionBar().getTitle());
        ListView list = screen.findViewById(R.id.backupFavList);
        assertEquals(3, list.getCount());
        assertEquals("a.db", list.getItemAtPosition(0));
        assertEquals("c.db", list.getItemAtPosition(1));
        assertEquals("b.db", list.getItemAtPosition(2));

        // With nothing selected the menu only toasts; no new dialog appears.
        Dialog before = ShadowDialog.getLatestDialog();
        clickMenu(screen);
        assertEquals("Please select at least one item", toast());
        assertEquals(before, ShadowDialog.getLatestDialog());

        list.performItemClick(null, 0, 0);
        // The files are empty, so the count shown for a.db is 0.
        assertEquals("a.db\n\nTotal Addresses: 0", toast());
        // Positions 0 and 2 select a.db and b.db, leaving c.db.
        list.performItemClick(null, 2, 2);
        clickMenu(screen);
        answer(true);
        assertEquals("Successfully deleted 2 backup(s).", toast());
        assertFalse(new File(dir, "a.db").exists());
        assertFalse(new File(dir, "b.db").exists());
        assertEquals(1, list.getCount());
        assertEquals("c.db", list.getItemAtPosition(0));

        // The empty view stays hidden while any backup remains listed.
        View empty = screen.findViewById(R.id.emptyView);
        assertEquals(View.GONE, empty.getVisibility());
        // Deleting the last backup empties the folder and shows the empty view.
        list.performItemClick(null, 0, 0);
        clickMenu(screen);
        answer(true);
        assertEquals(0, dir.list().length);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
