/*
 * Lists the backup files found in the backup directory, one row per file, allowing a single choice
 * when MainActivity.isRestoreMode is set and several choices otherwise. A menu tap collects the
 * checked rows and shows a yes/no dialog; onResult then restores the chosen backup by name, or
 * deletes the chosen files by path and rebuilds the list. backupNames and backupPaths come from
 * two listings of the same directory, and a list position is used as an index into both.
 * restoreMode is copied once in onCreate, but onOptionsItemSelected reads
 * MainActivity.isRestoreMode again.
 */
package com.talrevik.mygpsaddressbook.sections;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.R;

import java.util.ArrayList;
import java.util.List;

import app.listener.BooleanCallback;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.DialogBox;
import app.util.FileBackupManager;
import app.util.SqliteTableHelper;
import app.util.ToastHelper;

/*
 * Lists local backups to be restored or deleted depending upon the preference set by user
 */
public class RestoreDeleteDBSimple extends AppCompatActivity implements BooleanCallback, AdapterView.OnItemClickListener {
    private final String logTag = getClass().getSimpleName();
    private ListView listView;
    private Context context;
    private DialogBox alertBox;
    private FileBackupManager dbHelper;
    /**
     * Same position in each list is taken to mean the same backup: names feed the adapter and
     * dialogs, paths feed row counting and deletion.
     */
    private List backupPaths, backupNames;
    /**
     * selectedBackup is set in restoreDB and read later in onResult, so the name survives until
     * the dialog is answered.
     */
    private String message, selectedBackup;
    private ArrayAdapter adapter;
    public int selectedIndex = -1;
    /**
     * Rebuilt by collectCheckedItems on every menu tap; entry i of checkedNames is the row at
     * checkedPositions entry i.
     */
    private ArrayList checkedNames, checkedPositions;
    private LinearLayout emptyView;
    /**
     * Chooses the choice mode, row layout, menu item and the branch taken in onResult.
     */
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

            dbHelper=new FileBackupManager(context);
            alertBox = new DialogBox(context);
            backupNames = dbHelper.listFileNames(dbHelper.getBackupDirectoryPath());
            backupPaths = dbHelper.listFilePaths(dbHelper.getBackupDirectoryPath());

            String title;
            // A snapshot of the static flag; later changes to MainActivity.isRestoreMode do not
            // change this screen's layout or onResult branch.
            restoreMode = MainActivity.isRestoreMode;

            if (restoreMode) {
                // Single choice lets restoreDB read one row with getCheckedItemPosition.
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                adapter = new ArrayAdapter<String>(
                              this
                              , R.layout.simple_list_item
                              , R.id.restoreRow
                              , backupNames
                      );
                title = context.getString(R.string.restore_db);
                lblEmptyView.setText(context.getString(R.string.no_restore));
            }
            else {
                // Multiple choice lets getCheckedItemPositions report every ticked row.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                adapter = new ArrayAdapter<String>(
                                  this
                                  , R.layout.simple_list_item_multiple_choice
                                  , R.id.lbl_name
                                  , backupNames
                          );
                title = context.getString(R.string.delete_backups);
                lblEmptyView.setText(context.getString(R.string.no_backups));
            }
            // set adapter
            listView.setAdapter(adapter);
            // Besides the checked state that the ListView keeps, each click shows a toast with the
            // backup's address count.
            listView.setOnItemClickListener(this);
            getSupportActionBar().setTitle(title);
            // The empty view is shown only when there are no backups; otherwise it keeps whatever
            // visibility the layout gives it.
            if (null == backupNames || backupNames.size() == 0 ) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception e) {
            AppLog.logException(logTag,"onCreate",e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (restoreMode) {

            MenuItem mniRestore= menu.add("Restore Backups");
            mniRestore.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mniRestore.setIcon(android.R.drawable.ic_menu_revert);

            // Disabled with no backups; this calls backupNames.size() without the null check used
            // in onCreate.
            mniRestore.setEnabled(backupNames.size() > 0);
        }
        else {
            MenuItem mniDelete = menu.add("Delete Backups");
            mniDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mniDelete.setIcon(R.drawable.ic_action_delete);
            mniDelete.setEnabled(backupNames.size() > 0);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Used in both modes; in single-choice mode at most one row is checked, so size is 0
            // or 1.
            collectCheckedItems();

            int size = null != checkedPositions ? checkedPositions.size() : 0;
            if (size == 0) {
                ToastHelper.showLayoutToast(context,"Please select at least one item");
                return true;
            }
            else if (MainActivity.isRestoreMode) {
                restoreDB();
            }
            else {
                deleteBackups();
            }
        }
        catch(Exception e) {
            AppLog.logException(logTag,"onOptionsItemSelected",e);
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        try {
            // The toast reads the name, a blank line, then "Total Addresses: " and the row count
            // of TBL_FAV_ADDRESSES in the backup file at the same position.
            String row = backupNames.get(position) +
                        "\n\n" +
                        "Total Addresses: " +
                        new SqliteTableHelper(context).countTableRows(
                                  (String) backupPaths.get(position)
                                , "TBL_FAV_ADDRESSES"
                        );

            ToastHelper.showLayoutToast(context,row);
        }
        catch(Exception e) {
            AppLog.logException(logTag,"onItemClick",e);
        }
    }

    private void restoreDB() {
        try {
            // onOptionsItemSelected has already required one checked row, so this position is a
            // valid index.
            int selectedPosition = listView.getCheckedItemPosition();
            // Kept in a field because the restore runs only in onResult, after the dialog is
            // answered.
            selectedBackup = (String) backupNames.get(selectedPosition);
            AppLog.logDebug(logTag,"restoreDB", "DB to be restored: " + selectedBackup);
            message = "Are you sure you want to restore selected backup?" +
                         "\n\n" +
                         selectedBackup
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
            message = "Are you sure you want to delete selected backup(s)" + "\n\n";

            List selection = new ArrayList<>();
            // Names are copied in ascending row order and joined one per line under the question.
            for (int i = 0; i < checkedNames.size(); i++) {
                selection.add(checkedNames.get(i));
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
    public void onResult(boolean yes) {
        // A "no" leaves files, list and checked rows unchanged.
        if ( ! yes ) {
            return;
        }
        try {
            if (restoreMode) {
                // The restore is requested by file name, not by full path.
                dbHelper.restoreDatabaseFromBackup(selectedBackup);
                ToastHelper.showLayoutToast(context,selectedBackup + " successfully restored back!");
            } else {
                //Delete Backups
                List backupsToDelete = new ArrayList();

                AppLog.logDebug(logTag,"alertBoxDecisionMade", "mCheckedPositions.size(): " + checkedPositions.size());
                // Paths are read from backupPaths, which adapter.remove does not touch, so
                // positions stay valid while names are removed. Example: with [a, b, c] and rows 0
                // and 2 checked, paths 0 and 2 are collected and a and c are removed, leaving [b].
                for (int i = 0; i < checkedPositions.size(); i++) {
                    int checkedItemIndex = (Integer) checkedPositions.get(i);
                    String fullPath = (String) backupPaths.get(checkedItemIndex);

                    backupsToDelete.add(fullPath);
                    adapter.remove(checkedNames.get(i));
                }
                // Files are deleted in one call after every path has been gathered.
                dbHelper.deleteFiles(backupsToDelete);
                // Shows the empty view or reloads from disk so positions match the files that
                // remain.
                resetListView();
                ToastHelper.showLayoutToast(context,String.format("Successfully deleted %s backup(s).",backupsToDelete.size()));
            }
        }
        catch(Exception e) {
            AppLog.logException(logTag,"alertBoxDecisionMade",e );
        }
    }

    private void collectCheckedItems() {
        // Keyed by row position; rows never checked read as false.
        SparseBooleanArray sparseBooleanArray = listView.getCheckedItemPositions();
        checkedNames = new ArrayList<>();
        ArrayList valuesNotSelected = new ArrayList();
        checkedPositions=new ArrayList();
        // Walks every row so checked names and positions come out in ascending order and stay
        // paired.
        for (int i = 0; i < listView.getCount(); i++ ){
            if( sparseBooleanArray.get(i) ){
                checkedNames.add(listView.getItemAtPosition(i).toString());
                checkedPositions.add(i);
            }
            else if( ! sparseBooleanArray.get(i) ) {
                valuesNotSelected.add(listView.getItemAtPosition(i).toString());
            }
        }
    }

    private void resetListView() {
        try {
            // When removals emptied the adapter, the lists are not reloaded and only the empty
            // view is shown.
            if (adapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
            else {
                // Fresh listings keep names and paths aligned with the files left on disk.
                backupNames = dbHelper.listFileNames(dbHelper.getBackupDirectoryPath());
                backupPaths = dbHelper.listFilePaths(dbHelper.getBackupDirectoryPath());
                // Always the multiple-choice layout, since only the delete branch of onResult
                // calls this.
                adapter = new ArrayAdapter<String>(
                        this
                        , R.layout.simple_list_item_multiple_choice
                        , R.id.lbl_name
                        , backupNames
                );
                listView.setAdapter(adapter);
            }
        }
        catch(Exception e) {
            AppLog.logException(logTag,"resetListView",e);
        }
    }
}
