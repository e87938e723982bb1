/*
 * Holds one ProgressDialog per helper and reuses it for each message.
 */
package app.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Class to simplify the showing of a simple progress UI
 */

public class ProgressHelper {
    private final ProgressDialog progressDialog;

    public ProgressHelper(Context context) {
        progressDialog = new ProgressDialog(context);
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();

        }
    }

    public void showProgress(String message) {
        // Dismisses any dialog already showing before it is shown again with the new message.
        dismissProgress();
        progressDialog.setMessage(message);
        progressDialog.show();

    }

}
