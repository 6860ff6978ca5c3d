package com.dalrotro.casero;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dalrotro.casero.preferences.Preferences;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** What the tests share: the app, its preferences, the main looper, toasts and the network. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new Preferences on every call, so each read sees what was last stored.
     */
    static Preferences prefs() {
        return new Preferences(app());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for background work that posts back. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 300 rounds of 100 ms give about 30 s before the test fails.
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(100);
        }
        fail("timed out");
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Turning the default network off makes InternetConnection report offline.
     */
    static void networkActive(boolean active) {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(active);
    }
}
