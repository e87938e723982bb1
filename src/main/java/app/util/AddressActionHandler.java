/*
 * Dispatches actions chosen for a saved place. handleClick records the place and action, then
 * launches a share, web, email, dial, map or edit intent, shows a details dialog, or asks to
 * confirm removal. Removal takes two steps: DEL_FAVORITE sets pendingAction and shows a Yes/No
 * dialog whose positive button runs removeFavorite. removeFavorite reads the currentAddress and
 * selectedAction saved by the last handleClick. An Activity context that implements ActionListener
 * is told of each action, and the MenuListener callback hears of successful removals.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import app.action.ItemAction;
import app.action.RemoveAction;
import app.listener.ActionListener;
import app.listener.MenuListener;
import app.places.FavoritesDataSource;
import app.places.Place;
import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.R;
import com.talrevik.mygpsaddressbook.sections.AddEditFavoriteActivity;

public class AddressActionHandler {
    private final String tag = getClass().getSimpleName();
    private final Context context;
    private final DialogBox dialogs;
    private final IntentFactory intents;
    private final MenuListener menuListener;
    private final FavoritesDataSource addressStore;
    private Place currentAddress;
    private RemoveAction pendingAction;
    private ItemAction selectedAction;
    private ActionListener listener;
    /**
     * callback must implement MenuListener, or construction fails with ClassCastException;
     * listener stays null unless context implements ActionListener.
     */
    public AddressActionHandler(Context context, Object callback) {
        this.context = context;
        dialogs = new DialogBox(context);
        intents = new IntentFactory(context);
        menuListener = (MenuListener) callback;
        addressStore = new FavoritesDataSource(context);
        if (context instanceof ActionListener) {
            listener = (ActionListener) context;
        }
    }
    private void onPositiveClick(DialogInterface dialog, int which) {
        removeFavorite();
    }
    private void onNegativeClick(DialogInterface dialog, int which) {
        onDismiss();
    }
    /**
     * Cancelling the confirmation does nothing and leaves the favorite in place.
     */
    private void onDismiss() {
    }
    /**
     * Acts only after a DEL_FAVORITE click has set pendingAction; the positive dialog button is
     * its only caller.
     */
    private void removeFavorite() {
        if (pendingAction == RemoveAction.REMOVE) {
            // Favorites are keyed by the place's id converted to a string.
            boolean removed = addressStore.removeFavorite(String.valueOf(currentAddress.id));

            // On success, the listener hears selectedAction a second time, after the call made at
            // the start of handleClick.
            if (removed) {
                ToastHelper.showLayoutToast(context,
                        context.getString(R.string.removedFromFavorite, currentAddress.name));
                menuListener.onMenuAction(selectedAction, currentAddress);

                if (listener != null) {
                    listener.onAction(selectedAction, currentAddress);
                }
            }
        }
    }
    /**
     * Null intents from the factory are skipped silently.
     */
    private void launchIntent(Intent intent) {
        if (intent != null) {
            context.startActivity(intent);
        }
    }
    /**
     * Exceptions thrown during dispatch, such as ActivityNotFoundException from startActivity, are
     * caught and logged.
     */
    public void handleClick(Place address, ItemAction action) {
        try {
            // The listener is notified before the action runs, so it sees the action even if the
            // intent later fails.
            if (listener != null) {
                listener.onAction(action, address);
            }
            currentAddress = address;
            selectedAction = action;
            switch (selectedAction) {
                case SHARE:
                    launchIntent(intents.createShareIntent("Share Address",
                            currentAddress.toShareText()));
                    break;
                case WEB:
                    launchIntent(intents.createWebIntent(currentAddress.website));
                    break;
                case EMAIL:
                    // A blank email skips the intent instead of opening one with an empty
                    // recipient.
                    if (!AppUtils.isBlank(currentAddress.email)) {
                        launchIntent(intents.createEmailIntent(new String[]{currentAddress.email}, "",
                                "\n\n\nEmail Sent through GPS Address Book by Example Dev. Get it on Google Play Store!\n\nhttps://play.google.com/store/apps/details?id=com.example.mygpsaddressbook",""));
                    }
                    break;
                case CALL:
                    launchIntent(intents.createDialIntent(currentAddress.phone));
                    break;
                case OPEN_MAP:
                    // The map searches the address text only when the static useCoordinates flag
                    // is off and the place is not selected; otherwise it uses latitude, longitude
                    // and name.
                    Intent launchIntent = !MainActivity.useCoordinates &&
                            !currentAddress.selected ? intents.createMapIntent(currentAddress.address) :
                            intents.createCoordinatesMapIntent(
                        currentAddress.latitude, currentAddress.longitude,
                        currentAddress.name);
                    launchIntent(launchIntent);
                    break;
                case SUMMARY:
                    dialogs.showDialog(currentAddress.buildDetails(true), "Address Details", 0, true);
                    break;
                case DEL_FAVORITE:
                    // Set before the dialog appears, so that the positive button's removeFavorite
                    // call passes its check.
                    pendingAction = RemoveAction.REMOVE;
                    showConfirmDialog(context.getString(R.string.confirmFavoriteRemoval,
                                    currentAddress.name),
                            true,
                            "",
                            "");
                    break;
                case EDIT:
                    Intent editIntent = new Intent(context, AddEditFavoriteActivity.class);
                    editIntent.putExtra(AddEditFavoriteActivity.EXTRA_FAV_MODEL_KEY, currentAddress);
                    launchIntent(editIntent);
                    break;
            }
        } catch (Exception e) {
            AppLog.logException("SharedClickHandler", "clicked", e);
        }
    }
    public void showConfirmDialog(String msg, boolean cancelable, String positive, String negative) {
        // Blank button labels fall back to Yes and No; the delete confirmation passes empty
        // strings and relies on this.
        if(AppUtils.isBlank(positive))
            positive = "Yes";
        if(AppUtils.isBlank(negative))
            negative = "No";
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setPositiveButton(positive, this::onPositiveClick);
        builder.setNegativeButton(negative, this::onNegativeClick);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
}
