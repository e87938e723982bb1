package app.listener;

/**
 * Receives the button pressed in DialogBox's three-button dialog: OK, cancel or neutral.
 */
public interface RateDialogListener {
    void onConfirm();
    void onCancel();
    void onNeutral();
}
