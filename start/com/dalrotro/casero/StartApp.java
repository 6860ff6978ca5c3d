/*
 * Logs in through LoginActivity with the first account in stubs/portal-accounts.txt and waits for
 * the activity the login starts. It then builds MainNavigationDrawerActivity from that same
 * intent, visits five drawer entries in a fixed order, and opens the SMS widget. For each screen,
 * show() idles the main looper and prints the visible text of the view tree through print. It then
 * measures the root 720 px wide, draws it into a bitmap and saves it. PortalServer and
 * LicenseServer are started first, on ports 8090 and 8091.
 */
package com.dalrotro.casero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalrotro.casero.login.LoginActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.LicenseServer;
import standin.PortalServer;

/**
 * Starts the app under Robolectric as a user would: the stand-in portal and licence server, the
 * launcher's LoginActivity, a login with the first account of stubs/portal-accounts.txt, each
 * screen of the drawer, and the SMS widget. Prints what each screen shows and writes its PNG
 * under target/screens/. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        PortalServer.start(8090, Paths.get("stubs/portal-accounts.txt"));
        LicenseServer.start(8091);
        // Fields are split on "|", escaped because split takes a regular expression; the first
        // field is the user and the second the password.
        String[] account = Files.readAllLines(Paths.get("stubs/portal-accounts.txt")).get(0).split("\\|");

        Activity login = Robolectric.buildActivity(LoginActivity.class, launcher(LoginActivity.class)).setup().get();
        show("login", login.getWindow().getDecorView(), true);
        ((EditText) login.findViewById(R.id.user_input)).setText(account[0]);
        ((EditText) login.findViewById(R.id.password_input)).setText(account[1]);
        login.findViewById(R.id.login_button).performClick();
        Intent next = null;
        // Up to 100 rounds of 100 ms, about ten seconds. Each round idles the main looper so
        // posted work runs, then checks whether an activity was started.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) throw new AssertionError("the login did not open the main screen");

        // Built from the started intent, so whatever the login put in it reaches the main screen.
        MainNavigationDrawerActivity main = Robolectric.buildActivity(MainNavigationDrawerActivity.class, next).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        int[] entries = {R.id.nav_profile, R.id.nav_active_clients, R.id.nav_registered_clients,
                R.id.nav_settings, R.id.nav_about};
        for (int entry : entries) {
            ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
            shadowOf(Looper.getMainLooper()).idle();
            nav.getMenu().performIdentifierAction(entry, 0);
            // The pause and second idle give the selected screen's work time to settle before it
            // is captured.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            show(nav.getMenu().findItem(entry).getTitle().toString(), main.getWindow().getDecorView(), true);
        }

        // The widget's form is a dialog, so it is captured from the dialog's own window.
        Robolectric.buildActivity(SMSRegisterWidgetActivity.class, launcher(SMSRegisterWidgetActivity.class)).setup();
        Dialog widget = ShadowDialog.getLatestDialog();
        show("sms_widget", widget.getWindow().getDecorView(), false);
    }

    private static Intent launcher(Class<?> activity) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), activity);
    }

    private static void show(String name, View root, boolean fullScreen) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + name);
        print(root);
        // Full screens get exactly 1280 px of height; the widget dialog gets at most 1280 and
        // keeps its own wrapped height.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, fullScreen ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Spaces in menu titles become underscores in the file name.
        File file = new File("target/screens/" + name.replace(' ', '_') + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   -> " + file);
    }

    private static void print(View view) {
        // Hidden views and their subtrees are skipped. A WebView is the exception: its last loaded
        // URL and extra headers are reported whatever its visibility.
        if (view.getVisibility() != View.VISIBLE && !(view instanceof WebView)) return;
        // Only non-empty text is printed, prefixed by the view's class name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof WebView) {
            System.out.println("   WebView: " + shadowOf((WebView) view).getLastLoadedUrl() + " "
                    + shadowOf((WebView) view).getLastAdditionalHttpHeaders());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
