/*
 * Covers small helpers, each against the Robolectric app. It checks what logout keeps in the
 * stored preferences, the failure raised by a damaged encrypted store, escaping of OCR text into a
 * JavaScript URL, and network detection.
 */
package com.dalrotro.casero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dalrotro.casero.preferences.Preferences;
import com.dalrotro.casero.utils.InternetConnection;
import com.dalrotro.casero.utils.JavaScriptFunctions;

import org.junit.Test;

import java.io.IOException;

public class HelpersTest extends AppTest {

    /**
     * This stores a session and logs it out, then returns a new Preferences so the values are read
     * back from storage.
     */
    private static Preferences loggedIn(boolean rememberMe) {
        Preferences prefs = prefs();
        prefs.setStoreCrendecials(rememberMe);
        prefs.setUser("casero");
        prefs.setPass("clave1234");
        prefs.setToken("token");
        prefs.setFullCookie(".ASPXAUTH=abc");
        prefs.removeLoginPrefs();
        return prefs();
    }

    @Test
    public void logoutKeepsUserAndPasswordOnlyWhenRemembered() {
        Preferences remembered = loggedIn(true);
        assertEquals("casero", remembered.getUser());
        assertEquals("clave1234", remembered.getPass());
        assertEquals("", remembered.getToken());
        assertEquals("", remembered.getFullCookie());

        Preferences forgotten = loggedIn(false);
        assertEquals("", forgotten.getUser());
        assertEquals("", forgotten.getPass());
        assertEquals("", forgotten.getFullCookie());
    }

    @Test
    public void aDamagedStoreFailsWithItsCause() {
        // Garbage is written over the keyset entry that androidx security-crypto's encrypted
        // preferences read. Opening the store should then throw IllegalStateException caused by
        // IOException.
        app().getSharedPreferences("encrypted_shared_prefs", Context.MODE_PRIVATE).edit()
                .putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "00ff").commit();
        try {
            prefs();
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void ocrTextIsEscapedIntoThePageField() {
        // For the input A'B\C, newline, D: the quote becomes \', the backslash is doubled, and the
        // newline becomes \n. Java doubles each backslash again in the literal.
        assertEquals("javascript:(document.getElementById('identificacion').value='A\\'B\\\\C\\nD')()",
                new JavaScriptFunctions(app()).javaScriptOcrResult("A'B\\C\nD"));
    }

    @Test
    public void internetConnectionFollowsTheNetwork() {
        // Robolectric starts with an active default network. Turning it off must flip the answer.
        assertTrue(new InternetConnection(app()).hasInternetConnection());
        networkActive(false);
        assertFalse(new InternetConnection(app()).hasInternetConnection());
    }
}
