/*
 * Shows the About screen with the shared main menu limited to the About set. The share item opens
 * a share Intent that promotes the app. The IntentFactory made in onCreate backs that share
 * action.
 */
package com.talrevik.mygpsaddressbook.sections;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talrevik.mygpsaddressbook.R;

import app.util.AppLog;
import app.util.IntentFactory;
import app.util.MenuVisibility;

public class AboutApp extends AppCompatActivity
{
	IntentFactory shareHelper;
	private final String logTag = "AboutApp";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_about);
			
			shareHelper = new IntentFactory(this);
			ActionBar actionBar = getSupportActionBar();
			// getSupportActionBar returns null when the theme has no action bar, so the title is
			// set only when one exists.
			if (actionBar != null)
			{
				actionBar.setTitle(R.string.menu_about);
			}
		}
		catch (Exception e)
		{
			AppLog.logException(logTag, "onCreate", e);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_main, menu);

			// Decides which items of the shared menu_main stay visible on this screen.
			MenuVisibility.showMenuFor(MenuVisibility.MenuScreen.ABOUT, menu);
		}
		catch (Exception e)
		{
			AppLog.logException(logTag, "onCreateOptionsMenu", e);
		}
				
		return true;//	Needs to be true for menu to display
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		int menuItemId = item.getItemId();
		if (menuItemId == R.id.menu_share)
		{
			Intent i = shareHelper.createShareIntent("Share GPS Address Book App with your friends",
					"Download the Free App! It is a great App to manage your Contacts/Addresses. Search GPS Address Book on Google Play store or download from the link:\n\nhttps://play.google.com/store/apps/details?id=com.example.gpsaddressbook");			
			startActivity(i);
		}	
		
		// Every item, share included, is still passed to the superclass, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}
}
