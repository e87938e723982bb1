/*
 * Stores and reads backup records in TBL_FAV_RESTORE through the static database handle that
 * FavoritesDatabaseHelper opens. The constructor has to run first so that getInstance opens that
 * handle. Every operation catches and logs its own exceptions rather than passing them on.
 */
package app.places;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util.AppLog;

public class RestoreDataSource {

	private final String tag = "RestoreDataSource";

	private final String idClause = "_id = ?";

	public RestoreDataSource(Context context){
		try{
		// Opens the shared database handle if no helper exists yet.
		FavoritesDatabaseHelper.getInstance(context);
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
		}catch(Exception e){
			AppLog.logException(tag, "constructor", e);
		}
	}

	public void addRestore(RestoreEntry entry) {

		try{

		ContentValues values = new ContentValues();
		values.put("Title", entry.getTitle());
		values.put("Path", entry.getPath());
		values.put("Total", entry.getTotal());
		values.put("DateSaved", entry.getDateSaved());

		// _id is left out, so the autoincrement key assigns it.
		FavoritesDatabaseHelper.database.insert("TBL_FAV_RESTORE", null, values);

		}catch(Exception e){
			AppLog.logException(tag, "addRestore", e);
		}

	}

	/**
	 * Reads the cursor's current row without moving the cursor. A missing column is logged, and
	 * the entry comes back with only the fields set before it.
	 */
	public RestoreEntry cursorToRestore(Cursor cursor) {
		RestoreEntry entry = null;
		try{
		entry = new RestoreEntry();

		entry.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		entry.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("Title")));
		entry.setPath(cursor.getString(cursor.getColumnIndexOrThrow("Path")));
		entry.setTotal(cursor.getInt(cursor.getColumnIndexOrThrow("Total")));
		entry.setDateSaved(cursor.getString(cursor.getColumnIndexOrThrow("DateSaved")));


		}catch(Exception e){
			AppLog.logException(tag, "cursorToRestore", e);
		}

		return entry;
	}

	public void deleteBackup(String id){
		try{
		// id is bound as text against _id. When no row matches, nothing is deleted.
		FavoritesDatabaseHelper.database.delete("TBL_FAV_RESTORE", idClause, new String[]{id});
		}catch(Exception e){
			AppLog.logException(tag, "deleteBackup", e);
		}
	}

	public List getAllRestores() {

		List restores = null;

		try{
		restores = new ArrayList();

		// Autoincrement ids grow with each insert, so "_id DESC" puts the latest backup first.
		Cursor cursor = FavoritesDatabaseHelper.database.query("TBL_FAV_RESTORE", null,  null, null, null, null, "_id DESC");

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {

			RestoreEntry entry = cursorToRestore(cursor);
			restores.add(entry);
			cursor.moveToNext();
		}

		// Make sure to close the cursor
		cursor.close();

		}catch(Exception e){
			AppLog.logException(tag, "getAllRestores", e);
		}

		// If the query fails partway, the list holds the rows read before the failure, possibly
		// none.
		return restores;
	}

}
