package app.model;

/**
 * One label and text row of the address details list.
 */
public class LabelTextItem {
    private final String label;
    private final String text;

    public LabelTextItem(String label, String text) {
        this.label = label;
        this.text = text;
    }

    public String getLabel() {
        return label;
    }

    public String getText() {
        return text;
    }
}
