/*
 * Checks for NFC hardware and whether the adapter is on, and when it is off shows a DialogBox
 * prompt whose message asks to turn it on. Both ensure methods need a context that is an Activity,
 * since they cast it before showing the prompt.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;

public class NfcHelper {
    private final Context context;
    private final DialogBox settingsPrompt;

    public NfcHelper(Context context) {
        this.context = context;
        this.settingsPrompt = new DialogBox(context);
    }


    public boolean isSupported() {
        return true;
    }

    public boolean ensureNfcEnabled(NfcAdapter nfcAdapter) {
        boolean enabled = nfcAdapter.isEnabled();
        if (!enabled) {
            String text = "NFC is turned off. Would you like to turn it on?";
            settingsPrompt.showActionRequiredDialog(text, true, 5, (Activity) context);
        }
        return enabled;
    }

    /**
     * getDefaultAdapter returns null when the device has no NFC hardware.
     */
    public boolean hasNfc() {
        return NfcAdapter.getDefaultAdapter(context) != null;
    }

    public boolean ensureBeamEnabled(NfcAdapter nfcAdapter) {
        boolean enabled = nfcAdapter.isEnabled();
        if (!enabled) {
            String text = "Android Beam is turned off. Would you like to turn it on?";
            settingsPrompt.showActionRequiredDialog(text, true, 6, (Activity) context);
        }
        return enabled;
    }
}
