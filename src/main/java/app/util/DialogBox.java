package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talrevik.mygpsaddressbook.R;

import app.listener.BooleanCallback;
import app.listener.RateDialogListener;

public class DialogBox {

    /**
     * The last activity and the last dialog this instance built, freed with the instance.
     */
    private Activity activity;
    private AlertDialog dialog = null;

    private BooleanCallback booleanCallback;
    private RateDialogListener actionCallback;
    private final Context context;
    private final String logTag = "CreateDialogBoxAndShow";

    public DialogBox(Context context) {
        this.context = context;
        // If the context itself implements a callback interface, it receives button results
        // without a separate setCallbacks call.
        setCallbacks(context);
    }

    /**
     * Only overwrites callbacks the target implements and never clears existing ones. A target
     * that implements both sets both.
     */
    public void setCallbacks(Object target){
        if( target instanceof BooleanCallback) {
            this.booleanCallback = (BooleanCallback) target;
        }
        if( target instanceof RateDialogListener) {
            this.actionCallback = (RateDialogListener) target;
        }
    }

    /**
     * build and show a dialog
     *
     * @param message the text of the dialog
     * @param aTitle the title of the dialog
     * @param textSize the text size of the message, clamped to 16..30
     * @param isCancelable whether the dialog can be cancelled
     * @param buttons up to three labels: positive, negative and neutral
     */
    public void showDialog(String message, String aTitle, int textSize, boolean isCancelable, String...buttons) {
        String okButtonText = "OK";
        String noButtonText = "";
        String neutralButtonText = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The context must be an Activity, or this cast throws.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        View v = inflater.inflate(R.layout.simple_alert_dialog_view, null);
        TextView tv;
        tv = v.findViewById(R.id.title);
        tv.setText(aTitle);
        tv = v.findViewById(R.id.content);
        tv.setText(message);
        textSize = AppUtils.clampValue(textSize, 16, 30,true,false);
        tv.setTextSize(textSize);

        builder.setView(v);

        // With more than three labels no branch matches, and only the default "OK" button is
        // shown.
        if (null!=buttons && buttons.length > 0) {
            if (buttons.length == 1){
                okButtonText = buttons[0];
            }
            else if (buttons.length == 2){
                okButtonText = buttons[0];
                noButtonText = buttons[1];
            }
            else if (buttons.length == 3){
                okButtonText = buttons[0];
                noButtonText = buttons[1];
                neutralButtonText = buttons[2];
            }
        }
        builder.setCancelable(isCancelable);
        // The positive button notifies both callbacks: onResult(true) and onConfirm.
        builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(booleanCallback!=null) {
                    booleanCallback.onResult(true);
                }
                if(actionCallback!=null) {
                    actionCallback.onConfirm();
                }

            }
        });

        // Added only when a second label is given and it is not blank.
        if( !AppUtils.isBlank(noButtonText) ) {
            builder.setNegativeButton(noButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (booleanCallback != null) {
                        booleanCallback.onResult(false);
                    }
                    if(actionCallback!=null) {
                        actionCallback.onCancel();
                    }
                }
            });
        }

            // Reports false to booleanCallback and onNeutral to actionCallback.
            if( !AppUtils.isBlank(neutralButtonText) ) {
                builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (booleanCallback != null) {
                            booleanCallback.onResult(false);
                        }
                        if (actionCallback != null) {
                            actionCallback.onNeutral();
                        }
                    }
                });
            }

        // Kept in the field so openSettingsForOption can cancel it with option 2.
        dialog = builder.create();
        dialog.show();

    }

    /**
     * Builds a Dialog with Builder and inflates a custom layout with resource id
     * @param message the text of the dialog
     * @param aTitle the title of the dialog
     * @param textSize the text size of the message, clamped to 16..30
     * @param isCancelable whether the dialog can be cancelled
     * @return the builder with a "NO" button that does nothing
     */
    public AlertDialog.Builder createDialogBuilder(String message, String aTitle, int textSize, boolean isCancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View v = inflater.inflate(R.layout.simple_alert_dialog_view, null);
        TextView tv;
        tv = v.findViewById(R.id.title);
        tv.setText(aTitle);
        tv = v.findViewById(R.id.content);
        tv.setText(message);

        textSize = AppUtils.clampValue(textSize,16, 30,true,false);
        tv.setTextSize(textSize);

        builder.setView(v);
         builder.setCancelable(isCancelable);
         builder.setNegativeButton("NO", (dialog, id) -> doNothing(dialog, id));
        return builder;
    }

    /**
     * No-op method to handle the click event of a dialog button
     * @param dialog the clicked dialog
     * @param which the clicked button
     */
    private static void doNothing(DialogInterface dialog, int which) {
        //do nothing
    }

    public void showYesNoDialog(String message, boolean isCancelable, String altYesLabel, String altNoLabel){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        // Null or empty labels fall back to "Yes" and "No". A label of only spaces is kept as it
        // is.
        String yesButtonText = (altYesLabel==null || altYesLabel.isEmpty())?"Yes":altYesLabel;
        String noButtonText = (altNoLabel==null || altNoLabel.isEmpty())?"No":altNoLabel;
        builder.setPositiveButton(yesButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(booleanCallback!=null) {
                    booleanCallback.onResult(true);
                }
            }
        });
        builder.setNegativeButton(noButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if(booleanCallback!=null) {
                    booleanCallback.onResult(false);
                }
            }
        });
        dialog = builder.create();
        dialog.show();

    }

    /**
     * Only actionCallback is notified here; booleanCallback never hears from this dialog. All
     * three labels are always passed on.
     */
    public void showThreeButtonDialog(String title, String message, String okLabel, String cancelLabel, String neutralLabel){{
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(actionCallback!=null) {
                    actionCallback.onConfirm();
                }

            }
        });
        builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if(actionCallback!=null) {
                    actionCallback.onCancel();
                }
            }
        });

            builder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (actionCallback != null) {
                        actionCallback.onNeutral();
                    }
                }
            });

        dialog = builder.create();
        dialog.show();

    }

    }

    /**
     * to create a single generic dialog that tracks the pressed option and takes appropriate action.
     * @param message the string message to show
     * @param isCancelable determines whether the dialog box can be dismissed by tapping outside
     * @param option the option handled when "Yes" is pressed
     * @param activity the activity used to handle the option
     */
    void showActionRequiredDialog(String message, boolean isCancelable, int option, Activity activity) {

        // Any failure while building or showing the dialog is logged and swallowed.
        try {
            String title = "Action Required";
            AlertDialog.Builder builder = createDialogBuilder(message, title, 0, isCancelable);
                // Add the buttons
            builder.setPositiveButton("Yes", (dialog, id) -> onSimpleDialogOption(option, dialog, id));
            // Create the AlertDialog
            dialog = builder.create();
            dialog.show();
            // Assigned here because openSettingsForOption reads the activity when "Yes" is
            // tapped.
            this.activity = activity;
        } catch (Exception e) {
            AppLog.logException(logTag, "showSimpleDialog", e);
        }

    }

    /**
     * A discrete dialog option executed via Lambda
     * @param option the option to handle
     * @param dialog the clicked dialog
     * @param id the clicked button
     */
    private void onSimpleDialogOption(int option, DialogInterface dialog, int id) {
        openSettingsForOption(option);
    }

    /**
     * Go to the specific settings menu based on the passed option value
     * @param option the option to handle
     */
    private void openSettingsForOption(int option) {
        // 1 finishes the activity, 2 cancels the dialog, 4 to 6 open location, NFC and NFC sharing
        // settings. Any other value, 3 included, does nothing.
        Intent i;
        switch (option) {
            case 1:
                activity.finish();
                break;
            case 2:
                // Cancels the last dialog built by this instance.
                dialog.cancel();
                //do nothing - cancel
                break;
            case 4:
                i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(i);
                break;
            case 5:
                i = new Intent(Settings.ACTION_NFC_SETTINGS);
                activity.startActivity(i);
                break;
            case 6:
                i = new Intent(Settings.ACTION_NFCSHARING_SETTINGS);
                activity.startActivity(i);
                break;
        }
    }

}
