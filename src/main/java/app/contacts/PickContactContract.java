/*
 * Adapts a contact pick to the activity result API: createIntent builds a pick request for phone
 * entries, and parseResult turns the returned intent into the chosen row's Uri, or null.
 */
package app.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.activity.result.contract.ActivityResultContract;

class PickContactContract extends ActivityResultContract {

    @Override
    public Intent createIntent(Context context, Object input) {
        return buildPickIntent(context, (Void) input);
    }

    public Intent buildPickIntent(Context context, Void input) {

        // Create an intent to launch the contact picker
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Typing the pick as phone content makes the user choose one phone-number row.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        return intent;
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        // An OK code can still come with no intent, so both checks are needed before reading its
        // data.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            // Extract the contact URI from the intent
            return intent.getData();
        }
        return null;

    }
}
