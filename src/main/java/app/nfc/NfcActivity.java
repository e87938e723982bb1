/*
 * Abstract Activity base; subclasses must supply createNdefMessage for the NFC callback.
 */
package app.nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;

public abstract class NfcActivity extends Activity implements NfcAdapter.CreateNdefMessageCallback {
}
