package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.model.Summary;
import app.places.FavoritesDatabaseHelper;

/**
 * Helper class to backup database to a storage folder or a document Uri,
 * and restore it on demand
 */

public class FileBackupManager {
    private final Context context;
    /**
     * Tag passed to every log entry this class writes.
     */
    private final String logTag = "CreateAndWriteToFiles";
    private String backupFileName;
    /**
     * Newest entry of the most recent listing: an absolute path after listFilePaths, a bare name
     * after listFileNames.
     */
    private String lastListedPath;

    /**
     * Set by backupDatabase to an absolute file path and by exportDatabaseToUri to the Uri's path.
     * It is set before the copy runs, so it is filled in even when the copy returns false.
     */
    public String backupPath;

    public FileBackupManager(Context context) {
        this.context = context;
    }

    /**
     * Copies the database file into the given output file and closes it
     *
     * @param outputStream The pointer to the file to write to
     * @return true if the database file exists and was copied, false otherwise
     */
    private boolean copyDatabaseToStream(FileOutputStream outputStream) {

        // Stays false when the database file is missing or any IOException is thrown.
        boolean result = false;
        try (outputStream) {

            File inputFile = context.getDatabasePath("FAVORITES.db");
            // When the database file is missing, nothing is copied and false is returned.
            if (inputFile.exists()) {
                // Closing the held database writes its pending log into the file before the copy.
                FavoritesDatabaseHelper.getInstance(context).close();
                try (FileInputStream inputStream = new FileInputStream(inputFile)) {
                    FileChannel src = inputStream.getChannel(), dst = outputStream.getChannel();
                    // Copies src.size() bytes, the whole database, starting at offset 0 of the
                    // destination.
                    dst.transferFrom(src, 0, src.size());
                }
                FavoritesDatabaseHelper.database = FavoritesDatabaseHelper.getInstance(context).getWritableDatabase();

                // The try-with-resources closes the caller's stream, also when nothing is copied,
                // so callers must not reuse it.
                outputStream.close();
                AppLog.logInfo(logTag, "backupDB", "Database successfully copied to download folder");
                result = true;
            }

        } catch (IOException e) {

            AppLog.logException(logTag, "_processBackupOfDB", e);

        }

        return result;

    }

    /**
     * Allows to back-up the contents of the database file to the MyGPS-Addressbook/Backups folder
     *
     * @return true if back-up was successful, false otherwise
     */
    public boolean backupDatabase() throws FileNotFoundException {

        // Each call builds a new name from AppUtils.now() and keeps it for getBackupFileName.
        backupFileName = "FAVORITES-" + AppUtils.now() + ".db";
        File dir;
        // If external storage is not mounted writable, the same relative folder is used under the
        // app's internal files directory.
        if (isExternalStorageWritable()) {
            String backupFolder = "MyGPS-Addressbook/Backups";
            dir = getExternalDirectory(backupFolder);
        } else {
            String backupFolder = "MyGPS-Addressbook/Backups";
            dir = getInternalDirectory(backupFolder);
        }
        File outFile = new File(dir, backupFileName);
        // Opening the stream creates or truncates the file. A FileNotFoundException reaches the
        // caller instead of becoming false.
        FileOutputStream outputStream = new FileOutputStream(outFile);
        backupPath = outFile.getAbsolutePath();
        return copyDatabaseToStream(outputStream);

    }

    /**
     * The Uri is opened in "wt" mode, so it must name a writable document, not a folder, and any
     * older content is cut off. If the provider cannot open it, FileNotFoundException is thrown.
     */
    public boolean exportDatabaseToUri(Uri documentUri) throws FileNotFoundException{

        ParcelFileDescriptor pfd =context.getContentResolver()
                .openFileDescriptor(documentUri, "wt");

        // Closing this stream also closes the descriptor.
        FileOutputStream outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
        // The returned Summary is dropped. This call only logs the document's columns.
        getUriMetaData(documentUri);
        // For content Uris this is the Uri path, not a file system path.
        backupPath = documentUri.getPath();
        return copyDatabaseToStream(outputStream);

    }

    /**
     * Creates the folder if it is neither a directory nor exists
     *
     * @param folder the folder to check
     * @return true if the folder exists or was created, false otherwise
     */
    public boolean ensureDirectoryExists(File folder) {

        boolean isDirectory = folder.isDirectory();
        boolean exists = folder.exists();
        // Any existing entry at this path counts, so mkdirs runs only when nothing exists there.
        return isDirectory || exists || folder.mkdirs();

    }

    /**
     * Retrieves an instance of a folder if it exists, otherwise it creates a new folder and retrieves it
     *
     * @param folderName a valid name for a folder to be fetched/created
     * @return an instance of the folder, or null if it is not available
     */
    public File getExternalDirectory(String folderName) {

        // Depending on storage state and SDK level, this is the shared root, the app-specific
        // external directory, or the internal files directory.
        final File path = getStorageRoot();

        // getExternalFilesDir can return null when shared storage is unavailable.
        if (null == path || !path.isDirectory()) {
            AppLog.logWarning(logTag, "createDirOnExternalStorage", "Storage card not found " + path);
            return null;
        }

        // Make sure the path of subfolder to exists.

        File folder = new File(path, folderName);
        if (!ensureDirectoryExists(folder)) {

            AppLog.logDebug(logTag, "createDirOnExternalStorage", "Unable to create " + folder);
            return null;

        }

        return folder;

    }

    /**
     * Retrieves an instance of a folder if it exists
     * Creates a new folder (if it doesn't exist), and retrieves it as a folder
     *
     * @param folderName the name of the folder to fetch or create
     * @return the instance of the folder requested
     */
    public File getInternalDirectory(String folderName) {

        try {

            File internalDir = context.getFilesDir();
            File folder = new File(internalDir, folderName);
            if (!folder.exists() || !folder.isDirectory()) {

                folder.mkdirs();

            }

            // The result of mkdirs is not checked, so the returned folder may not exist.
            return folder;

        } catch (Exception e) {

            AppLog.logException(logTag, "createDirOnInternalStorage", e);
            // Any exception falls back to the bare files directory, so this method never returns
            // null.
            return context.getFilesDir();

        }

    }

    /**
     * Orders files oldest first by last-modified time. Both arguments must be File objects.
     */
    public class FileModifiedComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareLastModified((File) o1, (File) o2);
        }

        public int compareLastModified(File f1, File f2) {
            // Compares as boxed Long values, so large millisecond differences cannot overflow the
            // way int subtraction would.
            return ((Long) f1.lastModified()).compareTo(f2.lastModified());
        }

    }
    /**
     * deletes a list of files based on their absolute path
     *
     * @param filesList absolute paths of the files to delete
     * @return count of files processed
     */
    public int deleteFiles(List filesList) {
        // Counts every entry processed, including files that failed to delete. A non-String
        // element throws and ends the loop; the count so far is returned.
        int i = 0;
        try {

            if (null != filesList && filesList.size() != 0) {

                for (Object filePath : filesList) {
                    String absPath = (String) filePath;
                    File fileToDelete = new File(absPath);
                    boolean result = fileToDelete.delete();
                    if (result) {
                        AppLog.logInfo(logTag, "deleteFiles", absPath + " deleted");
                    } else {
                        AppLog.logInfo(logTag, "deleteFiles", absPath + " not deleted");
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            AppLog.logException(logTag, "deleteFiles", e);
        }
        return i;
    }

    /**
     *
     * @return the name of the latest generated file
     */
    public String getBackupFileName() {
        return backupFileName;
    }

    /**
     * Query the absolute path to the folder where database back-ups were saved
     *
     * @return String absolute file path
     */
    public String getBackupDirectoryPath() {
        // Uses the same root and folder name that restoreDatabaseFromBackup reads from.
        File d = getStorageRoot();
        return new File(d, "MyGPS-Addressbook/Backups").getAbsolutePath();
    }

    /**
     * Shared storage root below Q, the app-specific external directory from Q on, or internal
     * storage when external storage is not readable.
     */
    public File getStorageRoot() {
        final File path;
        if (isExternalStorageReadable()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                path = Environment.getExternalStorageDirectory();
            } else {
                path = context.getExternalFilesDir(null);
            }
        } else {
            path = context.getFilesDir();
        }
        return path;
    }

    /**
     * Fetches all the file absolute paths in a sorted list by last modified date
     *
     * @param folderPath the absolute path to the folder
     * @return list of files absolute paths in specified folder
     */
    public List listFilePaths(String folderPath) {
        List<String> filePaths = new ArrayList();
        try {
            File folder = new File(folderPath);
            // listFiles returns null for a non-directory or an I/O error; the result is then an
            // empty list.
            File[] listOfFiles = folder.listFiles();
            if (null != listOfFiles) {
                // Oldest first, so the last path added is the newest file.
                Arrays.sort(listOfFiles, new FileModifiedComparator());
                for (File listOfFile : listOfFiles) {

                    filePaths.add(lastListedPath = listOfFile.getAbsolutePath());

                }
            }

        } catch (Exception e) {
            AppLog.logException(logTag, "getListOfFilesAbsolutePath", e);
        }

        return filePaths;
    }

    public List listFileNames(String folderPath) {
        List list = new ArrayList();
        try {
            File folder = new File(folderPath);
            File[] listOfFiles = folder.listFiles();
            if (null != listOfFiles) {
                Arrays.sort(listOfFiles, new FileModifiedComparator());
                // Reset only when the folder can be listed, so an empty folder leaves "" here.
                lastListedPath = "";

                for (File listOfFile : listOfFiles) {
                    list.add(lastListedPath=listOfFile.getName());

                }
            }

        } catch (Exception e) {
            AppLog.logException(logTag, "getListOfFilesNames", e);
        }

        return list;
    }


    /**
     * Reads the document's columns into a Summary. A missing column throws partway through; earlier
     * fields keep their values and later ones stay at their defaults.
     */
    public Summary getUriMetaData(Uri fileUri){
        Summary localMeta = new Summary();

        List logMsg = new ArrayList();
        // A null projection returns every column the provider offers.
        Cursor c = context.getContentResolver().query(fileUri, null, null, null, null, null);
        try{
            if(c!=null){
                if(c.moveToFirst()){
                    for(String k : c.getColumnNames()){
                        String val = c.getString(c.getColumnIndex(k));
                        logMsg.add(String.format("%s - %s", k, val));
                    }
                    localMeta.documentId = c.getInt(c.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                    localMeta.flags = c.getInt(c.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS));
                    localMeta.size = c.getInt(c.getColumnIndex(OpenableColumns.SIZE));
                    localMeta.mimeType = c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
                    localMeta.displayName = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    localMeta.summary = c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_SUMMARY));
                    localMeta.lastModified = c.getLong(c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED));
                    // Reached only if every column read above succeeded.
                    AppLog.logInfo(logTag, "getUriMetaData", AppUtils.joinNonEmpty(logMsg, ","));
                }
            }

        }catch(Exception e){
            AppLog.logException(logTag, "getUriMetaData", e);
        }finally {
            // Closed in finally so the cursor is released even after an exception.
            if (c != null) {
                c.close();
            }
        }
        return localMeta;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount also counts as readable.
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Allows to restore the contents of the database file from a selected backup file
     *
     * @param backupFileName the File Name of back-up file to use to restore the database
     * @return true if restore was successful, false otherwise
     */
    public boolean restoreDatabaseFromBackup(String backupFileName) {

        boolean success = false;

        try {

            File path = getStorageRoot();
            File folder = new File(path, "MyGPS-Addressbook");
            // A child path with a leading slash still resolves under the parent, giving
            // MyGPS-Addressbook/Backups.
            File appDirectory = new File(folder, "/Backups");
            File backupDBFile = new File(appDirectory, backupFileName);

            File currentDBFile = context.getDatabasePath("FAVORITES.db");

            // Restore runs only when a current database file exists. Otherwise false is returned
            // and the backup is not opened.
            if (currentDBFile.exists()) {

                // A missing backup throws FileNotFoundException, which is an IOException, so the
                // method returns false.
                // Both streams are closed when the copy ends, also when it fails.
                try (FileInputStream inputStream = new FileInputStream(backupDBFile)) {
                    // The held database is closed while its file is replaced and reopened on the copy.
                    FavoritesDatabaseHelper.getInstance(context).close();
                    // Opening this stream truncates the live database before any bytes are copied.
                    try (FileOutputStream outputStream = new FileOutputStream(currentDBFile)) {
                        // Transferring bytes from inputStream to outputStream
                        FileChannel src = inputStream.getChannel(), dst = outputStream.getChannel();

                        dst.transferFrom(src, 0, src.size());
                    }
                }
                FavoritesDatabaseHelper.database = FavoritesDatabaseHelper.getInstance(context).getWritableDatabase();
                AppLog.logInfo(logTag, "restoreBackupDBToOriginalDB", "Database successfully restored back");
                success = true;

            }

        } catch (IOException e) {
            AppLog.logError(logTag, "restoreBackupDBToOriginalDB", "Copying Database fail, reason: " + e);
        }

        return success;

    }

    public boolean restoreDatabaseFromUri(Uri uri) {

        boolean success = false;

        try {
            // Only logs the document's columns. The result is not used.
            getUriMetaData(uri);

            File currentDBFile = context.getDatabasePath("FAVORITES.db");

            if (currentDBFile.exists()) {
                // Opened read-only, since the document is only the source of the copy.
                ParcelFileDescriptor pfd =context.getContentResolver()
                        .openFileDescriptor(uri, "r");


                // Closing this stream also closes the descriptor; both streams are closed when the
                // copy ends, also when it fails.
                try (FileInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
                    FavoritesDatabaseHelper.getInstance(context).close();
                    try (FileOutputStream outputStream = new FileOutputStream(currentDBFile)) {
                        // Transferring bytes from inputStream to outputStream
                        FileChannel src = inputStream.getChannel(), dst = outputStream.getChannel();

                        dst.transferFrom(src, 0, src.size());
                    }
                }
                FavoritesDatabaseHelper.database = FavoritesDatabaseHelper.getInstance(context).getWritableDatabase();
                AppLog.logInfo(logTag, "restoreBackupDBToOriginalDB", "Database successfully restored back");
                success = true;

            }

        } catch (IOException e) {
            AppLog.logError(logTag, "restoreBackupDBToOriginalDB", "Copying Database fail, reason: " + e);
        }

        return success;

    }

}
