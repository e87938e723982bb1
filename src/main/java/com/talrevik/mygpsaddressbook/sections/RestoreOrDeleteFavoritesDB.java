/*
 * Shows backup records from RestoreDataSource in a list whose adapter tracks the selected rows:
 * one row at a time when MainActivity.isRestoreMode is set, several otherwise. A menu tap reads
 * the adapter's checked positions and builds a yes/no dialog from the record titles. On a yes,
 * onResult either restores the chosen backup by title, or removes each chosen record from the data
 * source and the adapter and then deletes its backup file by path. restoreMode is copied once in
 * onCreate, while onOptionsItemSelected reads the static flag again.
 */
package com.talrevik.mygpsaddressbook.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.R;

import java.util.ArrayList;
import java.util.List;

import app.listener.BooleanCallback;
import app.places.FavoritesAdapter2;
import app.places.RestoreDataSource;
import app.places.RestoreEntry;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.DialogBox;
import app.util.FileBackupManager;
import app.util.ToastHelper;

/*
 * Lists the backup favorites to be restored or deleted depending on the preference set by user.
 */
public class RestoreOrDeleteFavoritesDB extends AppCompatActivity implements BooleanCallback {
    private final String logTag = getClass().getSimpleName();
    private ListView listView;
    private Context context;
    /**
     * Source of the backup records; deleted records are removed here by id.
     */
    private RestoreDataSource backupHistory;
    private DialogBox alertBox;
    private FileBackupManager dbHelper;
    private FavoritesAdapter2 backupAdapter;
    /**
     * checkedPositions holds the positions of selected rows as Integer values. backups holds the
     * RestoreEntry records shown in the list.
     */
    private List checkedPositions, backups;
    /**
     * selectedBackup holds the title picked in restoreDB until onResult uses it.
     */
    private String message, selectedBackup;
    private LinearLayout emptyView;
    private boolean restoreMode=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            context = this;
            setContentView(R.layout.favorites);
            // get views reference
            listView = (ListView) findViewById(R.id.backupFavList);
            TextView lblEmptyView= (TextView) findViewById(R.id.lbl_EmptyViewList);
            emptyView = (LinearLayout) findViewById(R.id.emptyView);
            dbHelper= new FileBackupManager(context);
            backupHistory= new RestoreDataSource(context);
            // backups.size() is called below without a null check.
            backups = backupHistory.getAllRestores();

            String title;
            // A snapshot; it decides the choice mode, menu item and onResult branch for this
            // screen.
            restoreMode = MainActivity.isRestoreMode;

            if (restoreMode) {
                // Single choice keeps getCheckedItemPosition meaningful for restoreDB.
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                backupAdapter = new FavoritesAdapter2(
                                        context
                                      , backups
                                      , R.id.restoreRow
                                 );
                title = context.getString(R.string.restore_db);
            }
            else {
                // Multiple choice lets several backups be marked for deletion.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                backupAdapter = new FavoritesAdapter2(
                                        context
                                      , backups
                                      , R.id.lbl_backup_name
                              );
                title = context.getString(R.string.delete_backups);
                // Only delete mode sets the empty-list label; restore mode keeps the layout's
                // text.
                lblEmptyView.setText(context.getString(R.string.no_backups));
            }
            listView.setAdapter(backupAdapter);

            alertBox = new DialogBox(context);
            dbHelper= new FileBackupManager(context);
            getSupportActionBar().setTitle(title);
            // click to select a backup
            listView.setOnItemClickListener(itemClickListener);

            // The empty view is shown only when there are no records.
            if (backups.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception e) {
            AppLog.logException(logTag,"onCreate",e);
        }
    }

    /**
     * Selection lives in the adapter. Restore mode clears it before toggling, so at most one row
     * is selected; delete mode toggles only the tapped row, so a second tap deselects it.
     */
    AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (restoreMode) {
                backupAdapter.clearSelection();
            }
            backupAdapter.toggleSelection(position);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (restoreMode) {
           MenuItem mniRestore = menu.add("Restore Backups");
           mniRestore.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
           mniRestore.setIcon(android.R.drawable.ic_menu_revert);
        }
        else {
           MenuItem mniDelete = menu.add("Delete Backup(s)");
           mniDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
           mniDelete.setIcon(R.drawable.ic_delete_backups);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Positions come from the adapter's selection, not from the ListView.
            checkedPositions =  backupAdapter.getCheckedPositions();
            int size = null != checkedPositions ? checkedPositions.size() : 0;
            if (size == 0) {
                ToastHelper.showLayoutToast(context,"Please select at least one item");
                return true;
            }
            else if (MainActivity.isRestoreMode) {
                restoreDB();
            } else {
                deleteBackups();
            }
        }
        catch(Exception e) {
            AppLog.logException(logTag,"onOptionsItemSelected",e);
        }
        return true;
    }

    private void restoreDB() {
        try {
            // The row comes from the ListView's checked position, not the adapter's selection, so
            // both are expected to point at the same row.
            int selectedPosition = listView.getCheckedItemPosition();
            // The record title is the name later passed to restoreDatabaseFromBackup.
            selectedBackup = ((RestoreEntry) backups.get(selectedPosition)).getTitle();
            AppLog.logDebug(logTag,"restoreDB", "DB to be restored: " + selectedBackup);
            message = "Are you sure you want to restore selected backup?" +
                              "\n\n" +
                              selectedBackup +
                              "\n\nThis will erase all the existing favorites!"
                            ;
            alertBox.showYesNoDialog(
                          message
                        , true
                        , "Yes"
                        , "No"
            );
        }
        catch (Exception e) {
            AppLog.logException(logTag,"restoreDB",e);
        }
    }

    private void deleteBackups() {
        try {
            List selection = new ArrayList();

            message = "Are you sure you want to delete selected backup(s)" + "\n\n";

            // Each stored position indexes backups to fetch the title shown in the dialog.
            for (int i = 0; i < checkedPositions.size(); i++) {
                int selectedItemIndex= (Integer) checkedPositions.get(i);
                selection.add(((RestoreEntry) backups.get(selectedItemIndex)).getTitle());
            }

            alertBox.showYesNoDialog(
                          message + AppUtils.joinNonEmpty(selection, "\n")
                        , true
                        , "Yes"
                        , "No"
            );
        }
        catch (Exception e) {
              AppLog.logException(logTag,"deleteBackups",e);
        }
    }

    @Override
    public void onResult(boolean result) {
        // A "no" leaves records, files and selection unchanged.
        if ( ! result ) {
            return;
        }
        try {
            if (restoreMode) {
                // Restores by the title chosen in restoreDB.
                dbHelper.restoreDatabaseFromBackup(selectedBackup);
                ToastHelper.showLayoutToast(context,String.format("%s successfully restored back!"
                                                                    ,selectedBackup
                        ));
            }
            else {
                //Delete Backups

                List checkedItems =  backupAdapter.getCheckedItems();
                // The local list above holds RestoreEntry objects, not positions.
                // Paths are gathered here so the files can be removed
                // after the records.
                List selectedBackupPaths = new ArrayList();

                // The loop works on entry objects, so removing one from the adapter cannot shift
                // which entries are deleted next. Each entry's record is deleted by its id as a
                // string and the entry is removed from the adapter.
                for (int i = 0; i < checkedItems.size(); i++) {
                    selectedBackupPaths.add( ((RestoreEntry)checkedItems.get(i)).getPath() );

                    backupHistory.deleteBackup(String.valueOf(
                            ((RestoreEntry) checkedItems.get(i)).getId()
                    ));
                    backupAdapter.remove(checkedItems.get(i));

                    AppLog.logInfo(logTag, "alertBoxDecisionMade", ((RestoreEntry) checkedItems.get(i)).getTitle()
                                                                    + " -  deleted"
                    );
                }

                // Files are deleted in one call after all records are gone.
                dbHelper.deleteFiles(selectedBackupPaths);

                // The list is redrawn and the selection is cleared so no selection remains for
                // rows that were removed.
                backupAdapter.notifyDataSetChanged();
                backupAdapter.clearSelection();

                // Once the last record is deleted, the empty view replaces the list.
                if (backupAdapter.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // The count equals the number of checked entries, one path per entry.
                ToastHelper.showLayoutToast(context,String.format(
                        "Successfully deleted %s backup(s)."
                        , selectedBackupPaths.size()
                ));
            }
        }
        catch(Exception e) {
            AppLog.logException(logTag,"alertBoxDecisionMade",e );
        }
    }
}
