package com.dalrotro.casero.license;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.dalrotro.casero.R;
import com.dalrotro.casero.preferences.Preferences;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Gets the user's licence record from the licence server and decrypts activation codes with it.
 */
public class LicenseHelper {

    private final Context context;

    public LicenseHelper(Context context) {
        this.context = context;
    }

    // The server's answer: the user's RSA private key and the text a valid code must contain
    private static class LicenseRecord {
        String privateKey;
        String info;
    }

    /**
     * Asks the licence server, off the main thread, for this user's record and stores it. A
     * refusal, an error or no answer stores nothing.
     */
    public void getUserDataDB(final String user) {
        final String serverUrl = context.getString(R.string.licenseServerUrl);
        final Preferences preferences = new Preferences(context);
        // Android does not allow network calls on the main thread. The method returns at once, so
        // callers cannot tell when, or whether, anything was stored.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The user is URL-encoded so spaces or '&' cannot break the query.
                    URL url = new URL(serverUrl + "?user=" + URLEncoder.encode(user, "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Each limit is 10 s, so a stalled server ends the thread instead of holding
                    // it.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.w("LicenseHelper", "licence server refused: " + connection.getResponseCode());
                        connection.disconnect();
                        return;
                    }
                    try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                        LicenseRecord record = new Gson().fromJson(reader, LicenseRecord.class);
                        // Both fields are required. A partial or empty answer keeps whatever was
                        // stored before.
                        if (record != null && record.privateKey != null && record.info != null) {
                            preferences.setPrivateKeyDB(record.privateKey);
                            preferences.setInfoFromDBToCompare(record.info);
                        }
                    }
                } catch (Exception e) {
                    Log.w("LicenseHelper", "licence server not reached", e);
                }
            }
        }).start();
    }

    /** The RSA private key of Base64 PKCS#8 text. */
    public PrivateKey convertStringToKey(String key) throws Exception {
        // Base64.DEFAULT accepts line breaks in the key text.
        byte[] encoded = Base64.decode(key, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /** The text of Base64 RSA cipher text (PKCS#1 padding). */
    public String decrypt(String encrypted, PrivateKey key) throws Exception {
        // RSA decrypts a single block, so the input must be exactly one block of the key's size.
        // Padding or key errors are thrown to the caller.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
