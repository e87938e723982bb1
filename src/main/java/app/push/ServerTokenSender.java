/*
 * Sends a messaging registration token to the app server and records whether it arrived.
 * shareTokenWithAppServer builds a signed, encoded request body on the calling thread, and an
 * AsyncTask then posts it in the background and reads the Registration-Response header. Back on
 * the main thread, the outcome is stored under SavedOnServer and registrationComplete is broadcast
 * locally. The fields hold per-request state written by that background task, so each send uses
 * its own instance, as TokenUtility does.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.util.AppConfig;
import app.util.AppLog;
import app.util.MiscPrefs;
import app.util.RequestPayload;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ServerTokenSender
{
  URL serverUrl = null;
  String serverUrlString;
  private boolean succeeded;
  String statusMessage = "";
  HttpURLConnection connection = null;
  byte[] requestBody = null;
  private final String logTag = getClass().getSimpleName();

  private void storeRegistrationResult(Context ctx, boolean blnSaved)
  {
    AppLog.logInfo(logTag, "storeSuccessfulRegistration", "Saving blnSaved to Shared Preferences: " + blnSaved);

    MiscPrefs prefs = new MiscPrefs(ctx);
    // A false result is stored too, so isSavedOnServer later reports false and processToken sends
    // again.
    prefs.putBoolean("SavedOnServer", blnSaved);

    // notify other BroadcastReceivers that the registration attempt finished
    Intent registrationComplete = new Intent("registrationComplete");
    // The local broadcast stays inside the app; receivers learn that the attempt ended, successful
    // or not, and can read SavedOnServer.
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ctx).sendBroadcast(registrationComplete);
  }

  public void shareTokenWithAppServer(Context context, final String token)
  {
    Map<String, String> data = new HashMap<>();
    succeeded = false;
    data.put("registeredID", token);
    data.put("projectID", "YOUR_FIREBASE_PROJECT_NUMBER");

    try
    {
      serverUrlString = AppConfig.registrationsUrl;
      serverUrl = new URL(serverUrlString);

      // The signature is added to the map before encoding, so whatever it adds becomes part of the
      // body.
      RequestPayload.addSignature(data);
      requestBody = RequestPayload.encode(data).toString().getBytes();

      new AsyncTask<Void, Void, Boolean>()
      {
        @Override
        protected Boolean doInBackground(Void... params)
        {
          try
          {
            connection = (HttpURLConnection) serverUrl.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // Fixed-length streaming needs the exact byte count, which is why the body is encoded
            // before the task starts.
            connection.setFixedLengthStreamingMode(requestBody.length);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json");
            connection.setRequestProperty(AppConfig.apiKeyHeader, AppConfig.apiKey);

            OutputStream out = connection.getOutputStream();
            out.write(requestBody);
            out.close();

            //Successfully called server
            connection.getInputStream();
            int responseCode = connection.getResponseCode();
            String response = connection.getHeaderField("Registration-Response");

            // Success needs status 200 and a header of EXISTS or ADDED; status 201, for instance,
            // yields "Post Failure.  Status: 201". A missing header makes equals throw, and the
            // catch below handles it.
            if(responseCode == HttpURLConnection.HTTP_OK && response.equals("EXISTS"))
            {
              statusMessage = "Token already exists on the server...";
              succeeded = true;
            }
            else if(responseCode == HttpURLConnection.HTTP_OK && response.equals("ADDED"))
            {
              statusMessage = "Token saved on the server...";
              succeeded = true;
            }
            else
            {
              statusMessage = String.format("Post Failure.  Status: %s", responseCode);
            }

            AppLog.logInfo(logTag, "shareTokenWithAppServer", statusMessage);

          }
          catch (Exception ex)
          {
            AppLog.logException(logTag, "doInBackground", ex);
          }
          finally
          {
            if (null != connection)
            {
              connection.disconnect();
            }
          }
          return succeeded;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
          // Runs on the main thread and stores the result whether or not the post succeeded.
          storeRegistrationResult(context, result);

          super.onPostExecute(result);
        }
      }.execute();

    }
    catch (MalformedURLException ex)
    {
      // Only the URL parse fails this way, so no task is started and nothing is stored.
      String error = "URL Connection Error: " + serverUrlString + " | " + ex.getMessage();
      AppLog.logError(logTag, "shareTokenWithAppServer", error);
    }
    catch (Exception ex)
    {
      AppLog.logError(logTag, "shareTokenWithAppServer", statusMessage + " | " + ex.getMessage());
    }
  }
}
