/*
 * Offers database upkeep for saved favorites: an in-app backup, local restore and delete screens,
 * export to a document the user chooses, and restore from a document the user picks. Clicks in
 * onClick either start another screen, open a yes/no dialog, or launch a system document picker
 * whose result callback carries the flow on. Actions that need confirmation store their kind in
 * pendingAction, and for a file restore also the picked backupUri, before the dialog is shown;
 * onResult later reads them to decide what to do. The result launchers are created as fields, so
 * they are registered before the activity starts.
 */
package com.talrevik.mygpsaddressbook.sections;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.R;

import app.listener.BooleanCallback;
import app.model.Summary;
import app.places.FavoritesDataSource;
import app.places.RestoreDataSource;
import app.places.RestoreEntry;
import app.prompts.EulaDialog;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.DialogBox;
import app.util.FileBackupManager;
import app.util.MenuVisibility;
import app.util.MiscPrefs;
import app.util.ToastHelper;

import java.util.Calendar;

public class AdvanceOptionsActivity extends AppCompatActivity implements
        View.OnClickListener, BooleanCallback {

    /**
     * Tags which confirmed action onResult carries out; BACKUP_EXTERNAL means restoring from a
     * picked file, not writing one.
     */
    private enum PendingAction {BACKUP_LOCAL, BACKUP_EXTERNAL, RATIONALE_STORAGE}

    private final String TAG = this.getClass().getSimpleName();
    private FileBackupManager backupManager;
    private MiscPrefs prefs;
    private RestoreDataSource backupHistory;
    private FavoritesDataSource favoritesDb;
    private AdvanceOptionsActivity self;

    private DialogBox dialog;
    private Context context;
    private Button deleteDbButton, backupLocalButton, restoreLocalButton;
    /**
     * Metadata of the last picked document, used by the open-document callback to check its MIME
     * type and to title the confirm dialog.
     */
    private Summary pendingFile;
    private PendingAction pendingAction;
    /**
     * Picked document, kept from the open-document callback until the restore is confirmed in
     * onResult.
     */
    private Uri backupUri;

    /**
     * Registered as a field initializer because AndroidX requires launchers to be registered
     * before the activity is started; its result goes to handleCreateResult.
     */
    private final ActivityResultLauncher<Intent> createDocumentLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::handleCreateResult
            );

    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> onStoragePermissionResult(granted)
            );


    /**
     * Only arms the dialog; the backup itself runs in onResult once the user answers yes.
     */
    private void confirmBackup() {
        pendingAction = PendingAction.BACKUP_LOCAL;
        dialog.showDialog("Are you sure you want to backup Addresses Database?",
                "Backup Addresses Database", 0, true, "Yes", "No");
    }

    private void onStoragePermissionResult(Boolean granted) {
        // Both flags are written on every answer, so the stored asked flag becomes true even when
        // the permission is refused.
        prefs.putBoolean("STORAGE_PERMISSION_ASKED", true);
        prefs.putBoolean("STORAGE_PERMISSION_GRANTED", granted);
        if (granted) {
            // Re-enables the backup, restore and delete buttons that setButtonsEnabled controls.
            setButtonsEnabled(true);
        } else {
            ToastHelper.showLayoutToast(this, getString(R.string.permission_not_granted));
        }
    }



    private void requestStoragePermission() {
        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void setButtonsEnabled(boolean enabled) {
        backupLocalButton.setEnabled(enabled);
        restoreLocalButton.setEnabled(enabled);
        deleteDbButton.setEnabled(enabled);
    }

    @Override
    public void onResult(boolean decision) {
        // A No answer leaves pendingAction as it was; it is only replaced when the next
        // confirmation is armed.
        if (!decision) {
            return;
        }

        try {
            if (pendingAction == PendingAction.RATIONALE_STORAGE) {
                requestStoragePermission();
            } else if (pendingAction == PendingAction.BACKUP_LOCAL) {
                //internal backup
                int count = favoritesDb.getFavoritesCount();
                // Stops before backupDatabase runs, so an empty favorites table never produces a
                // backup file or a history entry.
                if (count == 0) {
                    ToastHelper.showToast(context, "You don't have any favorites saved to back up");
                    return;
                }

                backupManager.backupDatabase();
                String fileName = backupManager.getBackupFileName();
                String dirPath = backupManager.getBackupDirectoryPath();
                // Time of the backup in AppUtils.sqlFormatter format, stored with the history
                // entry.
                String date = AppUtils.sqlFormatter.format(Calendar.getInstance().getTime());
                ToastHelper.showToast(context, fileName + " backed up in " + dirPath);

                // History entry: id 0, the file name, the full path joined with a slash, the
                // favorites count taken before the backup, and the date; for example fileName a.db
                // in directory /x gives the path /x/a.db.
                backupHistory.addRestore(
                        new RestoreEntry(0, fileName, dirPath + "/" + fileName, count, date)
                );

            } else if (pendingAction == PendingAction.BACKUP_EXTERNAL) {
                //restore external backup
                boolean ok = backupManager.restoreDatabaseFromUri(backupUri);
                // restoreDatabaseFromUri reports success as a boolean; either way the user gets a
                // toast.
                if (ok) {
                    ToastHelper.showLayoutToast(context, "Successfully restored backup");
                } else {
                    ToastHelper.showLayoutToast(context, "Unable to restore backup");
                }
            }
        } catch (Exception e) {
            // A failure in any branch is logged, not rethrown, so the dialog answer cannot crash
            // the activity.
            AppLog.logException(TAG, "alertBoxDecisionMade", e);
        }
    }

    @Override
    public void onClick(View v) {
        try {

            switch (v.getId()) {
                case R.id.deleteBtn:
                    // Both buttons open the same RestoreDeleteDBSimple screen; the static
                    // MainActivity.isRestoreMode flag, set just before the launch, tells it
                    // whether to restore or delete.
                    MainActivity.isRestoreMode = false;
                    self.startActivity(new Intent(context, RestoreDeleteDBSimple.class));
                    break;

                case R.id.restoreBtn:
                    MainActivity.isRestoreMode = true;
                    self.startActivity(new Intent(context, RestoreDeleteDBSimple.class));
                    break;

                case R.id.backupBtn:
                    confirmBackup();
                    break;

                case R.id.exportBtn:
                    // Only a suggested name, FAVORITES- plus AppUtils.now() plus .db; the user can
                    // change it in the system save dialog.
                    String fileName = "FAVORITES-"+ AppUtils.now()+".db";

                    // Build the ACTION_CREATE_DOCUMENT intent
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    // CATEGORY_OPENABLE asks the picker for a location that can be opened as a
                    // stream, which exportDatabaseToUri needs in order to write the file.
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/vnd.sqlite3");
                    intent.putExtra(Intent.EXTRA_TITLE, fileName);
                    intent.putExtra("REQUEST_CODE", 1);
                    createDocumentLauncher.launch(intent);
                    break;
                case R.id.restoreFileBtn:
                    // Accepts both MIME types; the callback checks the picked file's reported type
                    // again before arming a restore.
                    openDocumentLauncher.launch(new String[]{
                            "application/octet-stream",
                            "application/vnd.sqlite3"});
                    break;

            }
        } catch (Exception e) {
            AppLog.logException(TAG, "onClick", e);
        }
    }


    private void handleCreateResult(ActivityResult result) {
        try {
            // A cancelled save returns a code other than RESULT_OK, and nothing is exported.
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                // The result data contains a URI for the document or directory that was just created.
                Uri uri = data.getData();
                // perform operations on the document using it's URI.
                boolean ok = backupManager.exportDatabaseToUri(uri);
                if (ok) {
                    ToastHelper.showLayoutToast(context, "Successfully created backup");
                } else {
                    ToastHelper.showLayoutToast(context, "Unable to create backup");
                }
            }
        } catch (Exception e) {
            AppLog.logException(TAG, "createDocumentLauncher", e);
        }

    }

    /**
     * Declared after the methods but still a field initializer, so it is also registered during
     * construction, before onClick can launch it.
     */
    private final ActivityResultLauncher<String[]> openDocumentLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.OpenDocument(),
                    new ActivityResultCallback<Uri>() {
                        @Override
                        public void onActivityResult(Uri result) {
                            handleOpenResult(result);
                        }

                        public void handleOpenResult(Uri file) {
                            // OpenDocument delivers null when the user cancels the picker, and
                            // then nothing happens.
                            if (file != null) {
                                try {
                                    // Perform operations on "file" using its URI.
                                    backupUri = file;
                                    pendingFile = backupManager.getUriMetaData(backupUri);
                                    // The type comes from the provider's metadata; a file of any
                                    // other type is refused with a toast and no restore is armed.
                                    if (pendingFile.mimeType.equalsIgnoreCase("application/vnd.sqlite3")
                                        ||
                                            pendingFile.mimeType.equalsIgnoreCase("application/octet-stream")) {
                                        // Armed together with backupUri; onResult restores from
                                        // that URI only after a Yes.
                                        pendingAction = PendingAction.BACKUP_EXTERNAL;
                                        dialog.showDialog(getString(R.string.restore_gps_address_db),
                                                "Restore " + pendingFile.displayName, 0,
                                                true, "Yes", "No");
                                    } else {
                                        ToastHelper.showToast(context, "Please choose correct backup file type");
                                    }
                                } catch (Exception e) {
                                    AppLog.logException(TAG, "openDoc", e);
                                }
                            }
                        }
                    });




    @Override
    protected void onCreate(Bundle savedInstanceState) {
     try {
         super.onCreate(savedInstanceState);
         // self and context both hold this activity for use from listeners.
         self = this;
         context = this;

         //Show EULA
         EulaDialog eula = new EulaDialog(this);
         // The EULA is shown before the layout is set.
         eula.showEula();

         prefs = new MiscPrefs(this);

         setContentView(R.layout.activity_advanced_options);
         backupLocalButton = findViewById(R.id.backupBtn);
         deleteDbButton = findViewById(R.id.deleteBtn);
         restoreLocalButton = findViewById(R.id.restoreBtn);
         Button exportButton = findViewById(R.id.exportBtn);
         Button restoreFileButton = findViewById(R.id.restoreFileBtn);
         TextView emailSupport = findViewById(R.id.emailTxt);

         backupLocalButton.setOnClickListener(this);
         deleteDbButton.setOnClickListener(this);
         restoreLocalButton.setOnClickListener(this);
         exportButton.setOnClickListener(this);
         restoreFileButton.setOnClickListener(this);

         //AlertBox Declaration...
         dialog = new DialogBox(context);
         backupHistory = new RestoreDataSource(context);
         favoritesDb = new FavoritesDataSource(context);
         backupManager = new FileBackupManager(context);

     } catch (Exception e) {
        // Any failure during setup is only logged, leaving the fields that come after it null.
        AppLog.logException(TAG, "onCreate", e);
     }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_main, menu);

            // The shared main menu is inflated and then filtered to the items meant for this
            // screen.
            MenuVisibility.showMenuFor(MenuVisibility.MenuScreen.ADVANCE, menu);
        } catch (Exception e) {
            AppLog.logException(TAG, "onCreateOptionsMenu", e);
        }

        // Returns true, so the menu is shown even if inflating or filtering failed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {

            int id = item.getItemId();

            if (id == R.id.miscSettings) {
                startActivity(new Intent(context, MySettingsActivity.class));
            }
        } catch (Exception e) {
            AppLog.logException(TAG, "onOptionsItemSelected", e);
        }

        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
