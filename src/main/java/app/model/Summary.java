/*
 * Public-field metadata record for one document entry, with no behavior.
 */
package app.model;

public class Summary {
    public String mimeType;
    public String displayName;
    public String summary;
    public int documentId;
    public int size;
    public int flags;
    public long lastModified;
}
