/*
 * Inflates the pref_address_book XML into a support-library settings screen, and offers a bind
 * callback that gives a preference dialog's edit text the numeric input class.
 */
package com.talrevik.mygpsaddressbook.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.talrevik.mygpsaddressbook.R;

public class PrefAddressBookFragment extends PreferenceFragmentCompat implements EditTextPreference.OnBindEditTextListener
{
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		// When rootKey is non-null it picks a nested PreferenceScreen of the XML as the root; null
		// uses the whole file.
		setPreferencesFromResource(R.xml.pref_address_book, rootKey);
	}
	
	/*
	 * Set input type for the edit texts to be numbers
	 */
	@Override
	public void onBindEditText(EditText editText)
	{
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
}
