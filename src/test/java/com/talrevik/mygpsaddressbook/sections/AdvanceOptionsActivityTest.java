/*
 * Exercises the backup screen's export and restore through the system document picker, with a
 * local content provider serving the picked document. Each test builds the activity on a fresh
 * database and clicks a button. It then takes the intent the activity started for a result and
 * answers it with the provider's single document Uri, so the activity reads or writes
 * Documents.file. The provider's static file and MIME type are reset in setUp and read back
 * through query, getType and openFile, so a test changes what the picker returns by assigning them
 * before the pick.
 */
package com.talrevik.mygpsaddressbook.sections;

import static com.talrevik.mygpsaddressbook.sections.RestoreDeleteDBSimpleTest.answer;
import static com.talrevik.mygpsaddressbook.sections.RestoreDeleteDBSimpleTest.place;
import static com.talrevik.mygpsaddressbook.sections.RestoreDeleteDBSimpleTest.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.widget.TextView;

import com.talrevik.mygpsaddressbook.R;
import com.talrevik.mygpsaddressbook.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import app.places.FavoritesDataSource;
import app.places.Place;
import app.places.RestoreDataSource;

/** Backup and transfer: export to a chosen document, restore from one after a type check. */
@RunWith(RobolectricTestRunner.class)
public class AdvanceOptionsActivityTest {

    /** The document provider behind the system picker: one document, its file and MIME type. */
    public static class Documents extends ContentProvider {
        /**
         * Shared between the test and the provider instance Robolectric creates. setUp points it
         * at a cache file that does not exist until an export writes it or a test creates it.
         */
        static File file;
        /**
         * Reported both by getType and in the query row's MIME column; the restore path accepts or
         * rejects the pick on this value.
         */
        static String mime;
        static final Uri DOC = Uri.parse("content://test.documents/document/7");

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Every Uri gets the same one-row cursor. The display name column carries
            // file.getName(), which the restore confirmation shows as "Restore
            // FAVORITES-export.db".
            MatrixCursor c = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_FLAGS,
                    Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_SUMMARY, Document.COLUMN_LAST_MODIFIED});
            c.addRow(new Object[]{7, 0, file.length(), mime, file.getName(), null, file.lastModified()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the real file in whatever mode the caller asks for, so an export writes into
            // Documents.file and a restore reads the same bytes back.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String getType(Uri uri) { return mime; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private FavoritesDataSource favorites;
    private AdvanceOptionsActivity options;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RestoreDeleteDBSimpleTest.freshDatabase(app);
        // Registers the provider under DOC's authority before the activity exists, so the Uri
        // handed back from the picker resolves here.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        Documents.file = new File(app.getCacheDir(), "FAVORITES-export.db");
        Documents.mime = "application/vnd.sqlite3";
        favorites = new FavoritesDataSource(app);
        // setup() takes the activity through create, start and resume, so its buttons are
        // clickable at once.
        options = Robolectric.buildActivity(AdvanceOptionsActivity.class).setup().get();
    }

    private void pickDocument(int button) {
        options.findViewById(button).performClick();
        // The click starts the picker for a result; replying RESULT_OK with DOC plays the user
        // choosing the document.
        Intent picker = shadowOf(options).getNextStartedActivityForResult().intent;
        shadowOf(options).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Documents.DOC));
        // Idling lets the work triggered by the result finish before the caller checks toasts or
        // dialogs.
        TestHost.idle();
    }

    private String streets() {
        StringBuilder s = new StringBuilder();
        // The test relies on null arguments returning every favorite. Each street is followed by
        // ';', so a single "1 Main St" yields "1 Main St;" and an empty table yields "".
        for (Place p : (List<Place>) favorites.searchFavorites(null, null, null)) s.append(p.street).append(';');
        return s.toString();
    }

    @Test
    public void exportsToADocumentAndRestoresFromIt() {
        favorites.addFavorite(place("1 Main St"), false);

        options.findViewById(R.id.exportBtn).performClick();
        Intent create = shadowOf(options).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("application/vnd.sqlite3", create.getType());
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).matches("FAVORITES-.+\\.db"));
        // Replying with DOC makes the export write the database into Documents.file, which is why
        // its length is checked next.
        shadowOf(options).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Documents.DOC));
        assertEquals("Successfully created backup", toast());
        assertTrue(Documents.file.length() > 0);

        // Added after the export, so it must disappear when that backup is restored.
        favorites.addFavorite(place("2 Oak St"), false);
        options.findViewById(R.id.restoreFileBtn).performClick();
        Intent open = shadowOf(options).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // The open picker offers both a generic binary type and the SQLite type, so a backup saved
        // under either can be chosen.
        assertArrayEquals(new String[]{"application/octet-stream", "application/vnd.sqlite3"},
                open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(options).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Documents.DOC));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Restore FAVORITES-export.db", ((TextView) confirm.findViewById(R.id.title)).getText().toString());
        answer(true);
        assertEquals("Successfully restored backup", toast());
        // Only the exported row remains: "2 Oak St" was replaced, not merged.
        assertEquals("1 Main St;", streets());
    }

    @Test
    public void backupNeedsFavoritesAndRestoreNeedsADatabaseTypeAndAYes() throws Exception {
        options.findViewById(R.id.backupBtn).performClick();
        // With the table empty, the backup is refused even after a yes, and no restore entry is
        // recorded.
        answer(true);
        assertEquals("You don't have any favorites saved to back up", toast());
        assertEquals(0, new RestoreDataSource(app).getAllRestores().size());

        favorites.addFavorite(place("1 Main St"), false);
        // createNewFile returns true only when the file was absent, so this test starts with no
        // exported file. The empty file is enough for the type check.
        assertTrue(Documents.file.createNewFile());
        // Remembering the latest dialog lets the next pick show that a wrong type opens no
        // confirmation.
        Dialog before = ShadowDialog.getLatestDialog();
        Documents.mime = "text/plain";
        pickDocument(R.id.restoreFileBtn);
        assertEquals("Please choose correct backup file type", toast());
        assertSame(before, ShadowDialog.getLatestDialog());

        // In mixed case the type still passes, so the comparison ignores case, and a new
        // confirmation dialog appears.
        Documents.mime = "Application/Octet-Stream";
        pickDocument(R.id.restoreFileBtn);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        // Declining leaves the favorites as they were, even though the picked file is empty.
        answer(false);
        assertEquals("1 Main St;", streets());
    }
}
