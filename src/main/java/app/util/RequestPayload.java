package app.util;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the JSON body posted to the app server, signed with AppConfig.apiKey.
 */
public class RequestPayload {

    /**
     * Adds a "signature" entry: the lowercase hex HMAC-SHA256, keyed with AppConfig.apiKey, of the
     * other entries sorted by key as key=value joined by &amp;.
     */
    public static void addSignature(Map<String, String> data) throws GeneralSecurityException {
        TreeMap<String, String> sorted = new TreeMap<>(data);
        sorted.remove("signature");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(AppConfig.apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        data.put("signature", hex.toString());
    }

    /**
     * Returns the entries as a JSONObject.
     */
    public static JSONObject encode(Map<String, String> data) {
        return new JSONObject(data);
    }
}
