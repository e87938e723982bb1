package app.places;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import app.util.AppLog;

/**
 * Description:		Local database creation and upgrades

 */

public  class FavoritesDatabaseHelper extends SQLiteOpenHelper {


	/**
	 * Data sources use this handle directly. It is set by getInstance, or earlier by onCreate or
	 * onUpgrade while getWritableDatabase is still running.
	 */
	public static SQLiteDatabase database;
	private static FavoritesDatabaseHelper instance;

	private final String tag = "MySQLiteHelper";
	private final Place favorite = null;
	private final String[] tables = {"TBL_FAV_ADDRESSES","TBL_FAV_RESTORE"};//List tables here for dropping
	private final Context context;
	private List pendingFavorites;


	public FavoritesDatabaseHelper(Context context) {
		// Raising the version number makes onUpgrade run on existing databases.
		super(context, "FAVORITES.db", null, 3);
		this.context = context;
	}

	/**
	 * The helper is built on the application context so it does not hold an Activity. Only the
	 * first call creates it and opens the database.
	 */
	public static FavoritesDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new FavoritesDatabaseHelper(context.getApplicationContext());

			AppLog.logInfo("MySQLiteHelperFavorites", "getInstance", "Creating Instance of Helper");

			if (FavoritesDatabaseHelper.database == null) {
				AppLog.logInfo("MySQLiteHelperFavorites", "getInstance", "MyDatabase is null...");
				database = instance.getWritableDatabase();
			}
		}


		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		try{	
			// The handle must be set before any data source runs here, because getWritableDatabase
			// has not returned yet.
			if (database == null) {
				AppLog.logInfo(tag, "onCreate", "MyDatabase is null...");
				FavoritesDatabaseHelper.database = db;
			}

		String TBL_FAV_ADDRESSES = "CREATE TABLE TBL_FAV_ADDRESSES(_id INTEGER PRIMARY KEY autoincrement , Title TEXT, Street TEXT, City TEXT, PostalCode TEXT, Province TEXT, Country TEXT, Phone TEXT, Website TEXT, Email TEXT, Longitude TEXT, Latitude TEXT, ProfilePic BLOB, Altitude TEXT, DateModified DATETIME, DateSaved DATETIME);";

		String TBL_FAV_RESTORE = "CREATE TABLE TBL_FAV_RESTORE(_id INTEGER PRIMARY KEY autoincrement , Title TEXT, Path TEXT, Total INTEGER, DateSaved DATETIME);";


		db.execSQL(TBL_FAV_ADDRESSES);
		db.execSQL(TBL_FAV_RESTORE);

		// Restore the favorites kept from before an upgrade
		if(pendingFavorites != null && pendingFavorites.size() > 0){
			 FavoritesDataSource dataSource = new FavoritesDataSource(context);			 
			 for(Place a: (List<Place>) pendingFavorites){
				dataSource.addFavorite(a , false);
			 }
		 }
		
		}catch(Exception e){
			AppLog.logException(tag, "onCreate", e);
			throw e;
		}

	}



	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try{
			super.onDowngrade(db, oldVersion, newVersion);
		}catch(Exception e){
			AppLog.logException(tag, "onDowngrade", e);
		}
	}

	/**
	 * Any version change drops both tables. Favorites are read into memory first and re-added by
	 * onCreate, but restore entries are not kept. A failure is rethrown, so the upgrade's
	 * transaction rolls back and the old tables and version stay.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// After a restore the handle is still the closed database, so it is always pointed here.
			if (database != db) {
				AppLog.logInfo(tag, "onUpgrade", "MyDatabase is not the one being upgraded...");
				FavoritesDatabaseHelper.database = db;
			}

			AppLog.logWarning(tag, "onUpgrade", String.format("Upgrading database from version %s to %s, which will destroy all old data", oldVersion, newVersion));

			if(context != null){
				pendingFavorites = new FavoritesDataSource(context).searchFavorites(null, null, null); 	
			}

			for(String tbl : tables){

				db.execSQL("DROP TABLE IF EXISTS " + tbl);
			}

			onCreate(db);
		} catch (Exception e) {
			AppLog.logException(tag, "onUpgrade", e);
			throw e;
		}
	}


}
