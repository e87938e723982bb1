/*
 * Decides whether to ask the user to rate the app and, if so, shows a three-button dialog after a
 * delay. checkRatePrompt records the first access time in MiscPrefs and compares it with
 * MainActivity.calendar. It calls scheduleRatePrompt when enough days have passed and no earlier
 * answer blocks it. The dialog reports back through the RateDialogListener methods, which store
 * the answer, and onConfirm also opens the store page. checkRatePrompt must run first, because it
 * creates the prefs the callbacks write to.
 */
package app.prompts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.talrevik.mygpsaddressbook.MainActivity;
import com.talrevik.mygpsaddressbook.R;

import java.util.Calendar;
import java.util.Date;

import app.listener.RateDialogListener;
import app.model.TimingConfig;
import app.util.AppUtils;
import app.util.DialogBox;
import app.util.MiscPrefs;

public class RateAppPrompt implements RateDialogListener
{

    private final String tag = this.getClass().getSimpleName();
    private final Activity activity;
    private final Context context;
    private final RateAppPrompt self;
    /**
     * The flag is static, so it survives new instances within one process and blocks any further
     * scheduling until the process restarts.
     */
    public static boolean promptShown;
    private MiscPrefs prefs;

    public RateAppPrompt(Context context)
    {
        activity = (Activity) context;
        this.context = context;
        self = this;
    }

    private void scheduleRatePrompt()
    {
        // The flag is set before the delay, so a second checkRatePrompt within the 10 seconds does
        // not queue another dialog.
        promptShown = true;
        // A Handler created without a looper uses the calling thread's looper, so this must be
        // called from a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                final String title = activity.getString(R.string.rate_app);
                final String message = activity.getString(R.string.rate_app_prompt);
                final String rateNow = activity.getString(R.string.rate_now);
                final String rateLater = activity.getString(R.string.rate_exit_later);
                final String rateNever = activity.getString(R.string.rate_never);

                final DialogBox mDialogBox = new DialogBox(context);
                mDialogBox.setCallbacks(self);
                mDialogBox.showThreeButtonDialog(title, message, rateNow, rateLater, rateNever);
            }
        }, 10000);
    }

    @Override
    public void onNeutral()
    {
        prefs.putBoolean("App_Rate_No", true);
    }

    @Override
    public void onConfirm()
    {
        prefs.putBoolean("App_Rated", true);
        final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        final Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
        goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try
        {
            activity.startActivity(goMarket);
        } catch (ActivityNotFoundException e)
        {
            // If no app handles the market scheme, the same page is opened as a web link instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.gpsaddressbook")));
        }
    }

    @Override
    public void onCancel()
    {
        prefs.putBoolean("App_Rate_Later", true);
    }

    public void checkRatePrompt()
    {

        prefs = new MiscPrefs(activity);
        long appAccess = prefs.getLong("App_Main_Activity_Accessed_Millis");
        // A stored value of 0 is taken as never recorded, so the current time is saved once and
        // later calls keep that first value.
        if (appAccess == 0)
        {
            prefs.putLong("App_Main_Activity_Accessed_Millis", MainActivity.calendar.getTimeInMillis());
        }
        appAccess = prefs.getLong("App_Main_Activity_Accessed_Millis");
        final Calendar accessCal = Calendar.getInstance();
        accessCal.setTimeInMillis(appAccess);
        final Date accessTime = accessCal.getTime();
        final Date now = MainActivity.calendar.getTime();
        final boolean appRated = prefs.getBoolean("App_Rated");
        final boolean appNotRate = prefs.getBoolean("App_Rate_No");
        final boolean rateLater = prefs.getBoolean("App_Rate_Later");

        final TimingConfig sinceFirstAccess = AppUtils.diffTimes(accessTime, now);

        // Prompts once getDays() of the first-access-to-now difference reaches 5, and only if
        // the activity is not finishing.
        final long NOTIFY_DEFER = 5;

        //if app neither rated nor declined, enough time has passed and no prompt is pending, show rate dialog after 10 seconds
        if (!appRated && (sinceFirstAccess.getDays() >= NOTIFY_DEFER) && !promptShown && !appNotRate && !activity.isFinishing())
        {
            scheduleRatePrompt();
        }

    }
}
