package app.model;

/**
 * Holds public mutable fields. The constructor takes index before label.
 */
public class IndexedLabel {
    public String label;
    public int index;

    public IndexedLabel(int index, String label) {
        this.index = index;
        this.label = label;
    }
}
