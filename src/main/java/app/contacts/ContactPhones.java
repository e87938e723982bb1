/*
 * Reads one contact's phone numbers from the platform contacts provider and files each number into
 * a field named for its phone type. The constructor keeps the context's ContentResolver, and
 * loadPhones(id) then fills the fields. The fields are package-private with no getters, so other
 * classes in the package read them directly after loadPhones returns. Each field holds one number,
 * so for any type only the last row read survives.
 */
package app.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

public class ContactPhones {

    /**
     * Each phone-type field is written only by its matching case in loadPhones and stays null on a
     * new instance until a row of that type is read.
     */
    String mobilePhone;
    String assistantPhone;
    String callbackPhone;
    String carPhone;
    String companyPhone;
    String isdnPhone;
    String mainPhone;
    String otherFaxPhone;
    String radioPhone;
    String telexPhone;
    String ttyPhone;
    String workMobilePhone;
    String workPagerPhone;
    String mmsPhone;

    String workFaxPhone;

    String homeFaxPhone;

    String pagerPhone;

    String otherPhone;

    String workPhone;
    /**
     * Taken once from the constructor's context and reused for every loadPhones query.
     */
    private final ContentResolver resolver;
    String homePhone;

    public ContactPhones(Context context){
        this.resolver = context.getContentResolver();
    }

    /**
     * id is bound as the CONTACT_ID selection argument, so only that contact's phone rows come
     * back, and an id matching no contact yields no rows and changes no field. Fields are not
     * cleared first, so a type the contact lacks keeps whatever an earlier call stored.
     */
    public void loadPhones(String id) {

        Cursor phones = this.resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

        // Each row carries a TYPE code and a NUMBER, for example a contact with two TYPE_MOBILE
        // rows ends with mobilePhone holding whichever of the two is read second.
        while (phones.moveToNext()) {
            int phoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            // A type code with no case below, such as TYPE_CUSTOM, matches nothing, so that row's
            // number is dropped.
            switch (phoneType) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    homePhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    mobilePhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    workPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                    mainPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                    workFaxPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                    homeFaxPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                    pagerPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                    otherPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                    callbackPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                    carPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                    companyPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                    isdnPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                    otherFaxPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                    radioPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                    telexPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                    ttyPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                    workMobilePhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                    workPagerPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                    assistantPhone = phoneNumber;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                    mmsPhone = phoneNumber;
                    break;
            }
        }
        // Closed only after the loop, once every row has been read.
        phones.close();
    }
}
