package app.model;

import java.util.Date;

/**
 * All fields are set only in the constructor. The getters return the stored objects, including the
 * same Date instance.
 */
public class TextRecord {
    private String title;
    private String note;
    private String code;
    private String label;
    private Date date;

    public TextRecord(String title, String note, String code, String label, Date date) {
        this.title = title;
        this.note = note;
        this.code = code;
        this.label = label;
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }

    public String getNote() {
        return note;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }
}
