/*
 * Turns Firebase data pushes into a notification that opens the Announcements screen, and hands
 * refreshed registration tokens to TokenUtility. onMessageReceived copies the data map into a
 * JSONObject and reads title, teaser, message and MessageFrom, with absent keys becoming empty
 * strings. It passes them in that order to showNotification. Both callbacks set appContext, which
 * showNotification needs for the vibrate preference.
 */
package com.talrevik.mygpsaddressbook.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talrevik.mygpsaddressbook.R;
import com.talrevik.mygpsaddressbook.sections.Announcements;
import com.talrevik.mygpsaddressbook.sections.MySettingsActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.TokenUtility;

import app.util.AppLog;
import app.util.AppUtils;
import app.util.NotificationHelper;

public class MyFcmListenerService extends FirebaseMessagingService
{
	Context appContext;
	private final String logTag = getClass().getSimpleName();

	/**
	 * Gets the JSON String from the object
	 * 
	 * @param jsonObject The JSONObject to query
	 * @param key The key
	 * @return The JSONString
	 * @throws JSONException Throws a JSONException
	 */
	private String getJsonString(JSONObject jsonObject, String key) throws JSONException
	{
		// An absent key gives an empty string instead of a JSONException, so showNotification
		// treats it as blank.
		return jsonObject.has(key) ? jsonObject.getString(key) : "";
	}
	
	private int notificationIconRes()
	{
		return R.drawable.app_icon_transparent;
	}
	
	/**
	 * Shows the notification to the end user
	 * 
	 * @param pushParams (Variable). [0]. Is the Title [1]. Teaser or subject line [2]. The notification message and [3]. Has the sender info if needed
	 */
	private void showNotification(String...pushParams)
	{
		if (pushParams == null)
		{
			return;
		}
		try
		{
			String title = (pushParams.length > 0) && !AppUtils.isBlank(pushParams[0]) ? pushParams[0] : null;
			String teaser = (pushParams.length > 1) && !AppUtils.isBlank(pushParams[1]) ? pushParams[1] : null;
			String message = (pushParams.length > 2) && !AppUtils.isBlank(pushParams[2]) ? pushParams[2] : null;
			String sender = (pushParams.length > 3) && !AppUtils.isBlank(pushParams[3]) ? pushParams[3] : null;
			
			// Blank parts fall back one step, and message must be set before teaser changes. With
			// only title "Sale", the message takes the still-null teaser and the teaser then
			// becomes "Sale".
			message = AppUtils.isBlank(message) ? teaser : message;
			teaser = AppUtils.isBlank(teaser) ? title : teaser;
			
			// No notification is shown without a title, whatever the other fields hold.
			if (AppUtils.isBlank(title))
			{
				return;
			}
							
			Intent resultIntent = new Intent(this, Announcements.class);
			NotificationHelper notificationFactory = new NotificationHelper(this);
			notificationFactory.setSmallIconResId(notificationIconRes());
			notificationFactory.setLargeIconResId(R.drawable.app_launch_icon);
			notificationFactory.setAutoCancel(true);
			notificationFactory.setContentTitle(title);
			notificationFactory.setBigText(message);
			notificationFactory.setContentText(teaser);
			notificationFactory.setSubText(sender);
			notificationFactory.setContentIntent(resultIntent);
			// appContext is assigned in onMessageReceived before this runs.
			boolean allowVibrate = MySettingsActivity.getBooleanPref(appContext, "chkVibrateOnNotification");
			notificationFactory.showNotification(allowVibrate);
		}
		catch (Exception e)
		{
			AppLog.logException(logTag, "onHandleIntent", e);
		}
	}
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		try
		{
			super.onMessageReceived(remoteMessage);
			
			remoteMessage.getFrom();
			
			Map<String, String> pushMsg = remoteMessage.getData();
			JSONObject json = new JSONObject(pushMsg);
			
			// Must be set before showNotification, which reads the vibrate setting through it.
			appContext = getApplicationContext();
			// A push whose data map is empty shows nothing.
			if (!pushMsg.isEmpty())
			{
				showNotification(getJsonString(json, "title"), getJsonString(json, "teaser"), getJsonString(json, "message"), getJsonString(json, "MessageFrom"));	
			}
		}
		catch (Exception e)
		{
			AppLog.logException(logTag, "onMessageReceived", e);
		}
	}
	
	/*
	 * Passes the received token on for processing
	 */
	@Override
	public void onNewToken(String token)
	{
		super.onNewToken(token);
		
		appContext = getApplicationContext();
		new TokenUtility(this).processToken(token);
	}
}
