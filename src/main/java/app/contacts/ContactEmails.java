package app.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Holds one address per email type for a single contact, filled by loadEmails; types with no row
 * stay null.
 */
public class ContactEmails {

    private final ContentResolver resolver;

    String homeEmail;
    String workEmail;
    String otherEmail;

    String mobileEmail;
    String customEmail;
    String latestEmail;

    public ContactEmails(Context context) {
        this.resolver = context.getContentResolver();
    }

    public String getHomeEmail() {
        return homeEmail;
    }

    public String getWorkEmail(){ return workEmail; }

    /**
     * Fields are reset first, so a type the new contact lacks stays null. With
     * two addresses of one type, the last row read wins. latestEmail always holds the last row
     * read, whatever its type, and types with no case below only reach latestEmail.
     */
    public void loadEmails(String id){
        homeEmail = workEmail = otherEmail = mobileEmail = customEmail = latestEmail = null;

        Cursor emails = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);

        while(emails.moveToNext()){
            int emailType = emails.getInt(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
            String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            latestEmail = email;

            switch (emailType) {
                case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                    homeEmail = email;
                    break;
                case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                    mobileEmail = email;
                    break;
                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                    workEmail = email;
                    break;
                case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                    otherEmail = email;
                    break;
                case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                    customEmail = email;
                    break;
            }
        }
        emails.close();
    }
}
