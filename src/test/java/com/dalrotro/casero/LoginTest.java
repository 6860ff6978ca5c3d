/*
 * Drives LoginActivity through its views against a local portal server. The first test follows a
 * successful sign-in through to the main screen's web view. The second covers an empty field and a
 * refused password, and the third shows that an already stored login skips the form.
 */
package com.dalrotro.casero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.dalrotro.casero.login.LoginActivity;
import com.dalrotro.casero.preferences.Preferences;
import com.dalrotro.casero.ui_fragments.RegisterClientFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import standin.PortalServer;

public class LoginTest extends AppTest {

    private LoginActivity activity;

    @Before
    public void startPortal() throws Exception {
        PortalServer.start(8090, Paths.get("stubs/portal-accounts.txt"));
    }

    private void login(String user, String pass) {
        // setup runs create, start and resume, so the views exist before the fields are typed
        // into.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.user_input)).setText(user);
        ((EditText) activity.findViewById(R.id.password_input)).setText(pass);
        activity.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void accountLogsInAndItsSessionReachesTheWebScreens() throws Exception {
        login("casero", "clave1234");
        // The sign-in runs on a worker thread that posts back. waitUntil idles the main looper
        // until the started activity appears.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app()).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainNavigationDrawerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        Preferences prefs = prefs();
        assertTrue(prefs.isLoginFlag());
        assertEquals("casero", prefs.getUser());
        assertEquals("maría", prefs.getFirstName());
        assertEquals("calle 23 no. 456 e/ f y g", prefs.getAddress());
        assertTrue(prefs.getFullCookie().contains(".ASPXAUTH="));
        assertTrue(prefs.getCookiesJsoup().containsKey(".ASPXAUTH"));
        assertFalse(prefs.getToken().isEmpty());
        // The WebView cookie store must hold the same session value that was saved in preferences.
        String cookie = RegisterClientFragment.cookieManager.getCookie(activity.getString(R.string.baseUrl));
        assertTrue(cookie.contains(".ASPXAUTH=" + prefs.getCookiesJsoup().get(".ASPXAUTH")));

        // The main screen is built from the very intent the login started. Its active clients page
        // must load with the same Cookie header.
        MainNavigationDrawerActivity main = Robolectric.buildActivity(MainNavigationDrawerActivity.class, next).setup().get();
        MainScreensTest.show(main, R.id.nav_active_clients);
        WebView webView = main.findViewById(R.id.webview);
        assertEquals(main.getString(R.string.activeClientsUrl), shadowOf(webView).getLastLoadedUrl());
        assertEquals(cookie, shadowOf(webView).getLastAdditionalHttpHeaders().get("Cookie"));
    }

    @Test
    public void refusedLoginOrEmptyFieldKeepsTheLoginScreen() throws Exception {
        // An empty password is rejected before any network use, so the toast appears at once.
        login("casero", "");
        assertEquals(activity.getString(R.string.fill_fields_warnings), toast());
        // A fresh activity is built for this attempt. The wrong password makes the portal return
        // the login page, which must produce login_refused.
        login("casero", "mala-clave");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.login_refused).equals(toast());
            }
        });
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertFalse(prefs().isLoginFlag());
    }

    @Test
    public void loggedInGoesStraightToTheMainScreen() {
        // With the flag set, setup alone forwards to the main screen, without any network call.
        prefs().setLoginFlag(true);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainNavigationDrawerActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
