/*
 * Plain holder for one backup record that mirrors a TBL_FAV_RESTORE row: id, title, path, address
 * count and save date as text. RestoreDataSource fills it through the setters, and the list
 * adapter reads it through the getters.
 */
package app.places;

/**
 * Purpose 			: Model representing a backup
 *
 */
public class RestoreEntry {
	
	/**
	 * Mirrors the row's _id, which deleteBackup takes as its key.
	 */
	private long id;//primary key
    private String title;
    private String path;
    /**
     * Number of addresses in the backup, which the adapter shows as "N address(es)".
     */
    private int total;
    private String dateSaved;
    

	public RestoreEntry() {
	}
	public String getDateSaved() {
		return dateSaved;
	}

	public long getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public int getTotal() {
		return total;
	}

	public void setDateSaved(String dateSaved) {
		this.dateSaved = dateSaved;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	

	public void setTotal(int total) {
		this.total = total;
	}

	public RestoreEntry(long id, String title, String path, int total, String dateSaved) {

		super();
		this.id = id;
		this.title = title;
		this.path = path;
		this.total = total;
		this.dateSaved = dateSaved;
	}

}
