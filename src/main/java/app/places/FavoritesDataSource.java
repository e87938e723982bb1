package app.places;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talrevik.mygpsaddressbook.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.util.AppLog;
import app.util.AppUtils;
import app.util.ToastHelper;

/**
 * Description:		  Persists data to Favorites Table.
 */

public class FavoritesDataSource {

	private final String tag = "FavoritesDataSource";
	private Context context;
	/**
	 * _id is autoincrement, so sorting it descending lists the most recently inserted rows first.
	 */
	private final String sortOrder = "_id DESC"; 

	private final String idClause = "_id = ?";

	private SimpleDateFormat dateFormat;

	/**
	 * Getting the helper opens the shared static database that every method below uses. A failure
	 * here is only logged, so later calls throw inside their own try blocks.
	 */
	public FavoritesDataSource(Context context) {
		try{
		this.context = context;
		FavoritesDatabaseHelper.getInstance(context);
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
		}catch(Exception e){
			AppLog.logException(tag, "constructor", e);
		}
	}


	/**
	 * Reads the cursor's current row. _id is stored in id, which updateFavorite uses as its
	 * key. Exceptions are logged, not rethrown, so a missing column or a bad coordinate returns a
	 * partly filled Place.
	 */
	private Place cursorToFavorite(Cursor cursor) {
		Place fav = null;
		try{
		fav = new Place();

		fav.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		fav.name = cursor.getString(cursor.getColumnIndexOrThrow("Title"));
		fav.street = cursor.getString(cursor.getColumnIndexOrThrow("Street"));
		fav.city = cursor.getString(cursor.getColumnIndexOrThrow("City"));
		fav.postalCode = cursor.getString(cursor.getColumnIndexOrThrow("PostalCode"));
		fav.province = cursor.getString(cursor.getColumnIndexOrThrow("Province"));

		fav.country = cursor.getString(cursor.getColumnIndexOrThrow("Country"));
		fav.phone = cursor.getString(cursor.getColumnIndexOrThrow("Phone"));
		fav.website = cursor.getString(cursor.getColumnIndexOrThrow("Website"));
		fav.email = cursor.getString(cursor.getColumnIndexOrThrow("Email"));
		fav.dateSaved = cursor.getString(cursor.getColumnIndexOrThrow("DateSaved"));
		fav.dateModified = cursor.getString(cursor.getColumnIndexOrThrow("DateModified"));

		String lat = cursor.getString(cursor.getColumnIndexOrThrow("Latitude"));
		String lon = cursor.getString(cursor.getColumnIndexOrThrow("Longitude"));
		String alt = cursor.getString(cursor.getColumnIndexOrThrow("Altitude"));

		// Coordinates are TEXT columns. A blank or null value leaves the field at its default
		// instead of making parseDouble throw.
		if (!AppUtils.isBlank(lat)) {
			fav.latitude = Double.parseDouble(lat);
		}
		if (!AppUtils.isBlank(lon)) {
			fav.longitude = Double.parseDouble(lon);
		}

		if (!AppUtils.isBlank(alt)) {
			fav.altitude = Double.parseDouble(alt);
		}

		// getColumnIndex returns -1 for an absent column, so the photo is optional, unlike the
		// columns above.
		int ppColIndex = cursor.getColumnIndex("ProfilePic");
		if(ppColIndex > -1){

			fav.photo = cursor.getBlob(ppColIndex);
		}

		fav.buildAddress();
		fav.buildDistance();

		}catch(Exception e){
			AppLog.logException(tag, "cursorToFavorite", e);
		}
		return fav;
	}

	/**
	 * Turn a Favorite object to a row in a database table
	 * @param isNew: when true, date saved will be set
	 */
	private ContentValues toContentValues(Place fav, boolean isNew){
		
		ContentValues values = new ContentValues();
		Calendar today = Calendar.getInstance();
		
		String formattedDate = dateFormat.format(today.getTime());
		
		values.put("Title", fav.name);
		values.put("Street", fav.street);
		values.put("City", fav.city);
		values.put("PostalCode", fav.postalCode);
		values.put("Province", fav.province);

		values.put("Country", fav.country);
		values.put("Phone", fav.phone);
		values.put("Website", fav.website);
		values.put("Email", fav.email);
		
		// A value of -0.0 compares equal to 0, so it is stored as 0.0.
		values.put("Latitude", fav.latitude == 0 ? 0.0 : fav.latitude);
		values.put("Longitude", fav.longitude == 0 ? 0.0 : fav.longitude);
		values.put("Altitude", fav.altitude == 0 ? 0.0 : fav.altitude);
		values.put("DateModified", formattedDate);
		
		values.put("ProfilePic", fav.photo);
		
		// DateModified is always set to now. DateSaved is written only for new rows, so an update
		// keeps the original save date.
		if(isNew){
			values.put("DateSaved", formattedDate);
		}
		
		return values;
	}

	/**
	 * Inserts an address into the database if it was not there already
	 * Unique criteria to use: Unique Street
	 * @param fav Address to insert
	 * @param showMsg: true shows the addition message
	 */
	public Place addFavorite(Place fav, boolean showMsg) {

		Place savedFav = null;
		
		try{

		//First check the database if it is not already there
		Cursor cursor = FavoritesDatabaseHelper.database.query("TBL_FAV_ADDRESSES", new String[]{"Street"}, "Street = ? ", new String[]{fav.street}, null, null, null);
       
        
		//Address already exists and duplicates are not allowed: stop
        if(cursor.getCount() > 0 && !MainActivity.allowDuplicates){
        	//Street exists in database
        	   ToastHelper.showLayoutToast(context,fav.street + " already exists in your Favorites" );
        }else{


		long insertId = FavoritesDatabaseHelper.database.insertOrThrow("TBL_FAV_ADDRESSES", null, toContentValues(fav, true));

		// The row is read back by its new id so the returned Place carries _id. A failed insert
		// throws into the catch, so null is returned and no message is shown.
		Cursor cursor2 = FavoritesDatabaseHelper.database.query("TBL_FAV_ADDRESSES", null, idClause, new String[]{ String.valueOf(insertId)}, null, null, sortOrder);
		cursor2.moveToFirst();

		savedFav = cursorToFavorite(cursor2);
		cursor2.close();

		if(showMsg){
			ToastHelper.showLayoutToast(context,fav.street +" successfully added in Addresses." );
		}
        }
		cursor.close();
		
		}catch(Exception e){
			AppLog.logException(tag, "addFavorite", e);
		}
		return savedFav;

	}


	/**
	 * Gets a count of Addresses in local database
	 * @return count
	 */
	public int getFavoritesCount(){
		
		int count = 0;
		
		try{
		Cursor cursor = FavoritesDatabaseHelper.database.query("TBL_FAV_ADDRESSES", new String[]{"_id"}, null, null, null, null, null);
		
		count += cursor.getCount();
		cursor.close();
		}catch(Exception e){
			AppLog.logException(tag, "getFavoritesCount", e);	
		}
		return count;
	}
	
	/**
	 * @param id: a string representing id primary key
	 * Example: DELETE FROM table_name
	 * WHERE condition;
	 */
	public boolean removeFavorite(String id) {

		// Delete one favorite by id

		boolean status = false;
		try{
		int deleted = FavoritesDatabaseHelper.database.delete("TBL_FAV_ADDRESSES", idClause, new String[]{id});

		AppLog.logInfo(tag, "removeFavorite", deleted +" row(s) removed successfully");
		status = true;

		}catch(Exception e){
			AppLog.logException(tag, "removeFavorite", e);
		}

		return status;
	}

	/**
	 * Performs a full table search on favorites table and returns results
	 * @return a list representing search result. An empty list with no results  
	 */
	public List searchFavorites(String condition, String[] args , String[] cols) {

		List favorites = null;

		try{
		
		favorites = new ArrayList();

		Cursor cursor = FavoritesDatabaseHelper.database.query("TBL_FAV_ADDRESSES", cols, condition, args, null, null, sortOrder);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {

			favorites.add(cursorToFavorite(cursor));
			cursor.moveToNext();
		}

		// Make sure to close the cursor
		cursor.close();

		}catch(Exception e){
			AppLog.logException(tag, "searchFavorites", e);
		}
		return favorites;
	}
	
	/**
	 * UPDATE table_name
	 * SET column1 = value1, column2 = value2...., columnN = valueN
	 * WHERE [condition];
	 * @param fav Place object
	 */
	public boolean updateFavorite(Place fav){
		
		boolean status = false;
		try{
		
			int updated = FavoritesDatabaseHelper.database.update("TBL_FAV_ADDRESSES", toContentValues(fav, false), "_ID = ?", new String[]{ String.valueOf(fav.id) });
			AppLog.logInfo(tag, "updateFavorite", fav.name + " updated successfully : " + updated);
			status = true;
		}catch(Exception e){
			
			AppLog.logInfo(tag, "updateFavorite", "Error in Updating Address: " + e.getMessage() + " --- " + e.toString());
		}
		
		return status;
	}
	

}
