package app.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.R;

/**
 * Set the fields, then call showNotification. Fields are not reset afterwards, so one helper can
 * post repeatedly with the same settings.
 */
public class NotificationHelper {

    private final Context context;
    private String bigText;
    private String contentTitle;
    private String contentText;
    private String subText;
    /**
     * No setter exists, so every notification is posted with id 0.
     */
    private int notificationId;
    private int smallIconResId;
    private int largeIconResId;
    private int color;
    private boolean autoCancel;
    private Intent contentIntent;
    private Uri soundUri;

    /**
     * A class to manage native android notifications
     *
     * @param context the context used to build and show notifications
     */
    public NotificationHelper(Context context) {
        this.context = context;
        autoCancel = true;
    }

    /**
     * Text to show in big notification preview
     *
     * @param text the expanded text
     */
    public void setBigText(String text) {
        bigText = text;
    }

    /**
     * Whether to cancel upon being tapped
     *
     * @param autoCancel true to cancel when tapped
     */
    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    /**
     * Intent to add to notification upon tapping
     *
     * @param contentIntent the intent to start
     */
    public void setContentIntent(Intent contentIntent) {
        this.contentIntent = contentIntent;
    }

    /**
     * Icon to show in big version
     * @param largeIconResId as an R.drawable
     */
    public void setLargeIconResId(int largeIconResId) {
        this.largeIconResId = largeIconResId;
    }

    /**
     * Small icon resource to show
     *
     * @param smallIconResId as an R.drawable
     */
    public void setSmallIconResId(int smallIconResId) {
        this.smallIconResId = smallIconResId;
    }

    /**
     * Text to show in the notification
     *
     * @param contentText the text
     */
    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    /**
     * Title text to show in the notification
     *
     * @param contentTitle the title
     */
    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    /**
     * Sub text to show in the notification
     *
     * @param subText the sub text
     */
    public void setSubText(String subText) {
        this.subText = subText;
    }

    /**
     * Creates notification and shows it
     *
     * @param withVibrate whether to vibrate: the channel from Android O on, the pattern below it
     */
    public void showNotification(boolean withVibrate) {
        try {

            String channelId = withVibrate? "otd_gps_notification_vibrate": "otd_gps_notification";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(smallIconResId)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setAutoCancel(autoCancel)
                    .setPriority(Notification.PRIORITY_DEFAULT);

            if (!AppUtils.isEmptyOrWhitespace(bigText)) {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(
                        bigText));

            }



            Resources res = context.getResources();

            // 0 means no large icon, since resource ids are positive.
            if (largeIconResId > 0) {
                Bitmap icon = BitmapFactory.decodeResource(res,
                        largeIconResId);
                builder.setLargeIcon(icon);
            }
            // 0 counts as unset. The accent color is resolved once and kept in the field for later
            // calls.
            if (color==0) {
                color = ContextCompat.getColor(context, R.color.colorAccent);
            }
            int sdkInt = Build.VERSION.SDK_INT;
            builder.setColor(color);

            if( soundUri!=null){
                builder.setSound(soundUri);
            }

            if (!AppUtils.isEmptyOrWhitespace(subText)) {
                builder.setSubText(subText);
            }

            // Only below Android O; from O on, vibration comes from the channel. Pattern {1000,
            // 1000} waits 1000 ms, then vibrates for 1000 ms.
            if (sdkInt < Build.VERSION_CODES.O && withVibrate) {
                builder.setVibrate(new long[]{1000, 1000});
            }

            Intent intent = contentIntent != null ? contentIntent : new Intent(context, MainActivity.class);
            // The flag is added to the caller's own Intent when one was set. SINGLE_TOP reuses an
            // activity instance already on top instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT means a matching earlier PendingIntent is
            // updated with this intent's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(pendingIntent);
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        } catch (Exception e) {
            AppLog.logException("CreateNotification", "showNotification", e);
        }
    }

}
