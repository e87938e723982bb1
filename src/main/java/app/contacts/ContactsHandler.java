package app.contacts;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Locale;

import app.listener.UriCallback;
import app.util.AppUtils;
import app.util.PermissionUtils;
import app.util.ToastHelper;

/**
 * Bridges the host activity to the contact picker and the READ_CONTACTS request. The context
 * passed in must be an Activity that also implements UriCallback, or the constructor's casts throw
 * ClassCastException.
 */
public class ContactsHandler implements androidx.lifecycle.DefaultLifecycleObserver {
    private final String TAG = ContactsHandler.class.getSimpleName();

    UriCallback callback;
    private int contactCount;

    private final Context context;

    private final Activity activity;

    private final androidx.activity.result.ActivityResultRegistry registry;
    private androidx.activity.result.ActivityResultLauncher contactPicker;
    private androidx.activity.result.ActivityResultLauncher permissionRequester;

    private String accountType;
    private String accountName;

    /**
     * Launchers are not created here, only in onCreate, so launchPicker and requestContactsPermission
     * need onCreate to have run first; until then contactPicker and permissionRequester are null.
     */
    public ContactsHandler(Context context, androidx.activity.result.ActivityResultRegistry registry) {
        this.context = context;

        this.activity = (Activity) context;

        //Specify the callback
        this.callback = (UriCallback) activity;

        //Responsible for getting the result back from the contact intent
        this.registry = registry;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {

        //This will automatically handle: make the intent and fire it... when clicked
        contactPicker = registry.register("KEY_CONTACTS_URI", owner, new PickContactContract(),
                result -> handlePickedUri((Uri) result)); // <--- Pass it the result from make intent


        // Register permission request
        permissionRequester = registry.register("KEY_CONTACTS_PERMISSION", owner, new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
                result -> handlePermissionResult((Boolean) result));
    }

    /**
     * A null uri, which PickContactContract.parseResult returns on cancel or a non-OK result, is dropped, so
     * the callback only sees real selections.
     */
    private void handlePickedUri(@Nullable Uri uri) {
        if (uri != null) {
            callback.onUriSelected(uri);
        }
    }

    /**
     * isGranted is unboxed by the if, so a null result would throw here.
     */
    private void handlePermissionResult(Boolean isGranted) {
        if (isGranted) {
            callback.onContactsPermissionGranted();
        } else {
            ToastHelper.showLayoutToast(context, "You need to allow App to access your device Contacts.");
        }
    }

    /**
     * Add contact to user contacts on the user device.
     */
    public void addContact(String name, String number, String email, String organizationName, String jobTitle) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);

        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);

        //Begin data to add into Extras
        if (!AppUtils.isBlank(organizationName)) {
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, organizationName);
        }

        if (!AppUtils.isBlank(jobTitle)) {
            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, jobTitle);
        }

        // Only the phone and email rows go into the DATA extra; each row carries its MIMETYPE so
        // the insert screen knows which kind of data it holds.
        ArrayList<ContentValues> data = new ArrayList<>();

        // An empty base name makes loadAccount use its default account type. accountType and
        // accountName keep earlier values when no account matches.
        loadAccount("");

        ContentValues account = new ContentValues();
        account.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        account.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);

        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        data.add(phone);

        ContentValues emailContent = new ContentValues();
        emailContent.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        emailContent.put(ContactsContract.CommonDataKinds.Email.DATA, email);
        data.add(emailContent);

        //Update to pass data
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        activity.startActivity(intent);
    }

    /**
     * Check to see if contact exists under same name.
     */
    public boolean contactExists(String contactName) {
        String[] projection = new String[]{
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME
        };

        // Query contacts by name
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                projection,
                ContactsContract.Contacts.DISPLAY_NAME + " = ? ",
                new String[]{contactName}, ContactsContract.Contacts.DISPLAY_NAME
                        + " COLLATE LOCALIZED ASC");

        // Kept so getContactCount can report how many contacts exactly matched the display name on
        // the last call.
        contactCount = cursor.getCount();

        cursor.close();
        return contactCount > 0;
    }

    /**
     * Insert or edit a contact on the user device with the given details.
     */
    public void editContact(String number, String email, String organizationName, String jobTitle) {

        // ACTION_INSERT_OR_EDIT lets the user choose an existing contact or create one, then
        // applies these extras. No name is passed, so none is preset.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        //Preset fields
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, organizationName);
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, jobTitle);

        activity.startActivity(intent);
    }

    /**
     * Keeps the last account whose type matches, ignoring case, so with several matching accounts
     * the final one wins. With none, both fields stay as they were (null on first use).
     */
    public void loadAccount(String accountBaseName) {

        if (accountBaseName.equals("")) {
            accountBaseName = "google";
        }

        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account ac : accounts) {
            if (accountBaseName.toLowerCase(Locale.CANADA).equals(ac.type.toLowerCase())) {
                accountName = ac.name;
                accountType = ac.type;
            }
        }
    }

    /**
     * Zero until contactExists has run at least once.
     */
    public int getContactCount() {
        return contactCount;
    }

    /**
     * When the permission is already held, no request is made and the callback is called directly,
     * the same call a granted request makes.
     */
    public void requestContactsPermission() {
        //When permission is not granted
        if (!PermissionUtils.hasContactsPermission(context)) {
            // Launch the permission request
            permissionRequester.launch(Manifest.permission.READ_CONTACTS);
        } else {
            callback.onContactsPermissionGranted();
        }
    }

    public void launchPicker() {
        // Launch the picker
        contactPicker.launch(null);
    }
}
