package app.model;

/**
 * Holds public mutable fields. The constructor takes iconResId before label.
 */
public class IndexedLabel {
    public String label;
    public int iconResId;

    public IndexedLabel(int iconResId, String label) {
        this.iconResId = iconResId;
        this.label = label;
    }
}
