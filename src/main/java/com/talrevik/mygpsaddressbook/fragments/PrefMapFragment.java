/*
 * Inflates the pref_map XML into a support-library settings screen, with a bind callback for
 * numeric-only edit texts.
 */
package com.talrevik.mygpsaddressbook.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.talrevik.mygpsaddressbook.R;

public class PrefMapFragment extends PreferenceFragmentCompat implements EditTextPreference.OnBindEditTextListener
{
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(R.xml.pref_map, rootKey);
	}
	
	@Override
	public void onBindEditText(EditText editText)
	{
		// TYPE_CLASS_NUMBER with no signed or decimal flags allows only digits, so a value such as
		// -1.5 cannot be typed.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
}
