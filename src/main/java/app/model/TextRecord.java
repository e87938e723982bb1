/*
 * Read-only message record: the constructor sets title, teaser, message, sender and date, the
 * getters return them, and no setters exist to change them.
 */
package app.model;

import java.util.Date;

public class TextRecord {
    private String title;
    private String teaser;
    private String message;
    private String sender;
    private Date date;

    public TextRecord(String title, String teaser, String message, String sender, Date date) {
        this.title = title;
        this.teaser = teaser;
        this.message = message;
        this.sender = sender;
        this.date = date;
    }

    /**
     * Returns the stored Date instance itself, so a caller's change to it also changes this
     * record.
     */
    public Date getDate() {
        return date;
    }

    public String getSender() {
        return sender;
    }

    public String getTeaser() {
        return teaser;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }
}
