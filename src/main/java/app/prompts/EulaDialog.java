/*
 * Shows a blocking license-agreement dialog once per app version code. showEula builds a
 * preference key from the version code and shows the dialog only while that key is not true. The
 * dialog cannot be cancelled: the agree button stores true under the key, and the disagree button
 * finishes the activity. After a disagree, the dialog appears again on the next call.
 */
package app.prompts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.talrevik.mygpsaddressbook.R;

public class EulaDialog
{
	private final Activity activity;

	public EulaDialog(final Activity activity)
	{
		this.activity = activity;
	}

	private PackageInfo loadPackageInfo()
	{
		PackageInfo packageInfo = null;

		try
		{
			// Returns null if the lookup throws; the exception is only printed.
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					PackageManager.GET_ACTIVITIES);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return packageInfo;
	}

	public void showEula()
	{
		final PackageInfo packageInfo = loadPackageInfo();
		final String EULA_PREFIX = "OTD_EULA_";
		// Because the key ends in the version code, a new version code has no stored flag, so the
		// user is asked again.
		final String eulaKey = EULA_PREFIX + packageInfo.versionCode;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		if (!prefs.getBoolean(eulaKey, false))
		{
			final String title = activity.getString(R.string.app_name_expanded) + " v" +
					packageInfo.versionName;
			final String updateNote = activity.getString(R.string.update_note);
			final String agreeUse = activity.getString(R.string.eula_agree);

			final StringBuilder sb = new StringBuilder();
			// The update note is prepended, followed by a blank line, only when it is not empty.
			if (!(updateNote).equals(""))
			{
				sb.append(updateNote).append("\n\n");
			}
			sb.append(agreeUse);
			final String message = sb.toString();

			new androidx.appcompat.app.AlertDialog.Builder(activity).setTitle(title).setMessage(message)
					.setCancelable(false).setPositiveButton("I Agree",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(eulaKey, true);
							// commit writes synchronously, so the flag is stored before the dialog
							// closes.
							editor.commit();
							dialogInterface.dismiss();
						}
					}
			).setNegativeButton("I Disagree",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							activity.finish();
						}
					}
			).create().show();
		}
	}
}
