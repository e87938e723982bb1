/*
 * Shows long-duration toasts, either stock or with a custom view. showToast uses the stock toast
 * for short messages or older platforms and calls showCustomToast otherwise. showLayoutToast
 * inflates a layout resource through the calling Activity. Failures are caught and logged under
 * the shared static logTag, which showCustomToast sets from the part of the context's class name
 * after its last dot.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.talrevik.mygpsaddressbook.R;

public abstract class ToastHelper {
    private static String logTag;

    public static void showToast(Context context, CharSequence message) {
        // Messages under 80 characters, and any message below API level S, use the stock toast;
        // message must be non-null.
        if (message.length() < 80 || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            showCustomToast(context, message);
        }
    }

    public static void showCustomToast(Context context, CharSequence message) {
        try {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setBackgroundResource(R.drawable.round_layout);
            linearLayout.setPadding(50,50,50,50);

            TextView messageText = new TextView(context);
            messageText.setTextColor(ContextCompat.getColor(context, R.color.white));
            messageText.setTextSize(15);
            messageText.setGravity(Gravity.CENTER_VERTICAL);
            messageText.setText(message);

            linearLayout.addView(messageText);

            Toast toast = new Toast(context);
            toast.setView(linearLayout);
            toast.setGravity(Gravity.BOTTOM, 0, 50);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
            logTag = context.getClass().getName();
            // Example: a context class a.b.MainActivity leaves logTag as MainActivity.
            logTag = logTag.substring(logTag.lastIndexOf(".")+1);
        } catch (Exception e) {
            AppLog.logException(logTag, "showCustomized", e);
        }
    }
    public static void showLayoutToast(Context context, CharSequence message) {
        try {
            // A non-Activity context fails this cast, and the failure is logged instead of a toast
            // being shown.
            LayoutInflater inflater = (((Activity) context).getLayoutInflater());
            View layout = inflater.inflate(R.layout.toast_content,
                    (((Activity) context).findViewById(R.id.toast_container))
            );
            TextView tv = layout.findViewById(R.id.toast_text);
            tv.setText(message);
            // The toast is built on the application context, while its view comes from the
            // Activity's inflater.
            Toast toast = new Toast(context.getApplicationContext());

            toast.setGravity(Gravity.BOTTOM, 0, 50);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);//setting the view of custom toast layout
            toast.show();
        } catch (Exception e) {
            AppLog.logException(logTag, "showCustomizedLayout", e);
        }
    }
}
