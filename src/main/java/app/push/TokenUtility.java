/*
 * Keeps the messaging registration token in preferences together with the app version code, and
 * decides when to hand it to ServerTokenSender. processToken handles a token pushed in.
 * verifyTokenSavedOnServer pulls a fresh token from FirebaseMessaging when forced, when the server
 * flag is false or when no usable token is stored. Both paths store the token before sending it.
 * ServerTokenSender later writes the SavedOnServer flag that isSavedOnServer reads.
 */
package app.push;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import app.util.AppLog;
import app.util.AppUtils;
import app.util.MiscPrefs;
import app.util.PackageUtils;

public class TokenUtility
{
  private final Context context;
  private final MiscPrefs preferences;

  private final String tag = "TokenUtility";

  public TokenUtility(Context context)
  {
    this.context = context;
    this.preferences = new MiscPrefs(context);
  }

  public String getToken()
  {
    String token = preferences.getString("registeredID");

    if (token.isEmpty())
    {
      AppLog.logInfo(tag, "getToken", "Token not found.");
      return "";
    }

    // When PackageUtils reports that the version is not up to date, the stored token is treated as
    // missing.
    if (!PackageUtils.isVersionUpToDate(context))
    {
      AppLog.logInfo(tag, "getToken", "App version changed.");
      return "";
    }

    return token;
  }

  public boolean isSavedOnServer()
  {
    boolean saved = preferences.getBoolean("SavedOnServer");
    AppLog.logInfo(tag, "isSavedOnServer", String.format("Token stored on server - %s.", saved));

    return saved;
  }

  /**
   * Blank tokens are ignored. A valid one is always stored but is sent only when it differs from
   * the stored one or while SavedOnServer is false.
   */
  public void processToken(String newToken)
  {
    try
    {
      if (!AppUtils.isBlank(newToken))
      {
        // Compared before storeToken overwrites the stored value, since afterwards the two would
        // always be equal.
        boolean changed = !newToken.equals(preferences.getString("registeredID"));
        storeToken(newToken);

        if (changed || !this.isSavedOnServer())
        {
          sendTokenToServer(context, newToken);
        }
        AppLog.logInfo(tag, "processToken", "New Token received.");
      }
    }
    catch (Exception ex)
    {
      AppLog.logException(tag, "processToken", ex);
    }
  }

  public void sendTokenToServer(Context context, String currentToken)
  {
    new ServerTokenSender().shareTokenWithAppServer(context, currentToken);
  }

  public void storeToken(String newToken)
  {
    int appVersion = PackageUtils.getVersionCode(context);

    AppLog.logInfo(tag, "storeToken", "Saving token on app version " + appVersion);

    preferences.putString("registeredID", newToken);
    preferences.putInt("App_Version", appVersion);
  }

  public void verifyTokenSavedOnServer(boolean force)
  {
    final String currentToken = getToken();
    AppLog.logInfo(tag, "verifyTokenSavedOnServer",
      String.format("Saved Token = %s", AppUtils.isBlank(currentToken) ? "none" : "present"));

    // A blank currentToken covers both a missing token and a version change, because getToken
    // returns an empty string in both cases.
    if (force || !isSavedOnServer() || AppUtils.isBlank(currentToken))
    {
      // Fetch the current FCM registration token.
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
      {
        if (!task.isSuccessful())
        {
          AppLog.logWarning(tag, "verifyTokenSavedOnServer", "Fetching FCM registration token failed -- " + task.getException());
        }
        else
        {
          // The fetched token is stored and sent every time, without comparing it to the stored
          // one.
          String newToken = task.getResult();
          storeToken(newToken);
          sendTokenToServer(context, newToken);
        }
      });
    }
  }
}
