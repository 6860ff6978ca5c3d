/*
 * Exercises every drawer screen of the main activity through its views and Robolectric shadows.
 * The web screens must load their portal URLs with the session cookie, switch to a local error
 * page and an offline panel, and reload on refresh. The login page appearing inside them must log
 * the user out. The profile must show formatted stored data, fold its panel, open portal pages in
 * dialogs, handle photo permissions and save a cropped photo shown in all three places. The about
 * screen must show the current year and open its links.
 */
package com.dalrotro.casero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrotro.casero.login.LoginActivity;
import com.dalrotro.casero.ui_fragments.AboutFragment;
import com.dalrotro.casero.ui_fragments.ActiveClientsFragment;
import com.dalrotro.casero.ui_fragments.ClientsRegisteredFragment;
import com.dalrotro.casero.ui_fragments.ProfileFragment;
import com.dalrotro.casero.ui_fragments.RegisterClientFragment;
import com.dalrotro.casero.ui_fragments.SettingsFragment;
import com.google.android.material.navigation.NavigationView;
import com.skydoves.doublelift.DoubleLiftLayout;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

public class MainScreensTest extends AppTest {

    private MainNavigationDrawerActivity main;

    /**
     * performIdentifierAction fires the drawer's listener as a tap would. idle then lets the
     * fragment transaction's asynchronous commit run.
     */
    static void show(MainNavigationDrawerActivity main, int entry) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(entry, 0);
        idle();
    }

    private Fragment open(int entry) {
        // One activity is built lazily per test and reused, so successive open calls replace
        // fragments in the same container.
        if (main == null) main = Robolectric.buildActivity(MainNavigationDrawerActivity.class).setup().get();
        show(main, entry);
        // This is the fragment currently in the container after the switch.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private WebView webView() {
        return main.findViewById(R.id.webview);
    }

    private WebViewClient client() {
        // The shadow exposes the client the fragment installed, so tests can call its callbacks
        // directly.
        return shadowOf(webView()).getWebViewClient();
    }

    @Test
    public void drawerShowsEachScreen() {
        // Each entry must map to its own fragment class, matching the switch in
        // onNavigationItemSelected.
        assertTrue(open(R.id.nav_profile) instanceof ProfileFragment);
        assertTrue(open(R.id.nav_active_clients) instanceof ActiveClientsFragment);
        assertTrue(open(R.id.nav_registered_clients) instanceof ClientsRegisteredFragment);
        assertTrue(open(R.id.nav_settings) instanceof SettingsFragment);
        assertTrue(open(R.id.nav_about) instanceof AboutFragment);
    }

    @Test
    public void activeClientsLoadWithTheSessionCookieAndNetworkErrorsShowTheLocalPage() {
        // The cookie is set in the shared manager before the screen opens, and the load's Cookie
        // header must carry it.
        RegisterClientFragment.cookieManager.setCookie(app().getString(R.string.baseUrl), ".ASPXAUTH=abc");
        open(R.id.nav_active_clients);
        String url = main.getString(R.string.activeClientsUrl);
        assertEquals(url, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(shadowOf(webView()).getLastAdditionalHttpHeaders().get("Cookie").contains(".ASPXAUTH=abc"));

        // Once the portal page finishes, a javascript: URL is loaded into it and the web view
        // stays visible.
        client().onPageFinished(webView(), url);
        assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith("javascript:"));
        assertEquals(View.VISIBLE, webView().getVisibility());

        // A connection error loads the local error page and shows the offline panel. When that
        // page finishes, the web view is hidden so only the panel remains.
        client().onReceivedError(webView(), WebViewClient.ERROR_CONNECT, "", url);
        assertEquals(main.getString(R.string.localErrorUrl), shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, main.findViewById(R.id.offline_anim_lottie).getVisibility());
        client().onPageFinished(webView(), main.getString(R.string.localErrorUrl));
        assertEquals(View.GONE, webView().getVisibility());
    }

    @Test
    public void offlineShowsThePanelAndRefreshLoadsAgain() {
        // With the network off, nothing is loaded and the panel shows. Refresh loads the page and
        // hides the panel even though the network is still reported off here.
        networkActive(false);
        open(R.id.nav_active_clients);
        assertEquals(View.VISIBLE, main.findViewById(R.id.offline_anim_lottie).getVisibility());
        assertNull(shadowOf(webView()).getLastLoadedUrl());
        main.findViewById(R.id.refresh).performClick();
        assertEquals(main.getString(R.string.activeClientsUrl), shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.GONE, main.findViewById(R.id.offline_anim_lottie).getVisibility());

        // The reused activity's refresh button must load this screen's own URL.
        open(R.id.nav_registered_clients);
        main.findViewById(R.id.refresh).performClick();
        assertEquals(main.getString(R.string.registeredClientsUrl), shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.GONE, main.findViewById(R.id.offline_anim_lottie).getVisibility());
    }

    @Test
    public void landingOnTheLoginPageLogsOut() {
        // A stored session with remember on. Landing on the login URL then stands for the portal
        // having dropped the session.
        prefs().setLoginFlag(true);
        prefs().setStoreCrendecials(true);
        prefs().setUser("casero");
        prefs().setPass("clave1234");
        prefs().setFullCookie(".ASPXAUTH=abc");
        open(R.id.nav_active_clients);
        // The expected result: an expired-session toast, the flag and cookie cleared, the main
        // screen finishing, and the login screen started with the remembered user filled in.
        client().onPageFinished(webView(), main.getString(R.string.loginUrl));
        assertEquals(main.getString(R.string.expired_sesion), toast());
        assertFalse(prefs().isLoginFlag());
        assertEquals("", prefs().getFullCookie());
        assertTrue(main.isFinishing());
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals("casero", ((EditText) login.findViewById(R.id.user_input)).getText().toString());
    }

    @Test
    public void registeredClientsLoadWithTheSessionCookie() {
        // A different value from the active clients test, to show that the current cookie is the
        // one read.
        RegisterClientFragment.cookieManager.setCookie(app().getString(R.string.baseUrl), ".ASPXAUTH=def");
        open(R.id.nav_registered_clients);
        assertEquals(main.getString(R.string.registeredClientsUrl), shadowOf(webView()).getLastLoadedUrl());
        assertTrue(shadowOf(webView()).getLastAdditionalHttpHeaders().get("Cookie").contains(".ASPXAUTH=def"));
    }

    @Test
    public void profileShowsTheStoredDataFoldsAndOpensPortalPages() {
        // The values are stored in lower case. The first_name field must show first and second
        // name joined and capitalised, for example "maría" and "elena" become "María Elena". The
        // user name is shown exactly as stored.
        prefs().setFirstName("maría");
        prefs().setSecondName("elena");
        prefs().setProvince("la habana");
        prefs().setUser("casero01");
        open(R.id.nav_profile);
        assertEquals("María Elena", ((TextView) main.findViewById(R.id.first_name)).getText().toString());
        assertEquals("La Habana", ((TextView) main.findViewById(R.id.province)).getText().toString());
        assertEquals("casero01", ((TextView) main.findViewById(R.id.user)).getText().toString());

        // The panel starts expanded, so the first click folds it and the second unfolds it.
        DoubleLiftLayout panel = main.findViewById(R.id.doubleLiftLayout1);
        panel.performClick();
        assertFalse(panel.isExpanded());
        panel.performClick();
        assertTrue(panel.isExpanded());

        // Each button opens a dialog whose web view loads a portal page; change_password loads the
        // profile URL.
        main.findViewById(R.id.comunication_vias_button).performClick();
        WebView page = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webview_dialog);
        assertEquals(main.getString(R.string.comunicationViasUrl), shadowOf(page).getLastLoadedUrl());
        main.findViewById(R.id.change_password).performClick();
        page = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webview_dialog);
        assertEquals(main.getString(R.string.profileUrl), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void profilePageOpenedOfflineLoadsOnRefresh() {
        // The dialog opened while offline shows the panel. After the network returns, refresh
        // loads the page and hides the panel.
        networkActive(false);
        open(R.id.nav_profile);
        main.findViewById(R.id.comunication_vias_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View panel = dialog.findViewById(R.id.offline_anim_lottie);
        assertEquals(View.VISIBLE, panel.getVisibility());
        networkActive(true);
        dialog.findViewById(R.id.refresh).performClick();
        assertEquals(main.getString(R.string.comunicationViasUrl),
                shadowOf((WebView) dialog.findViewById(R.id.webview_dialog)).getLastLoadedUrl());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void refusingThePhotoPermissionsAsksNoMore() {
        open(R.id.nav_profile);
        main.findViewById(R.id.profile_edit_photo).performClick();
        // The click asks for the photo permissions. Robolectric passes that request through an
        // activity result, which the test then answers with both denied.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The system's permission screen answers: both refused.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
        // idle delivers the denial to the activity.
        idle();
        // The last request is still the first one, so nothing more was asked and no activity was
        // started.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void profilePhotoIsCroppedSavedAndShownEverywhere() throws Exception {
        // Granting both permissions up front lets the click go straight to the crop screen.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs().setUser("casero");
        open(R.id.nav_profile);
        File png = new File(main.getCacheDir(), "photo.png");
        // A 200x200 image written to the cache serves as the crop result.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        final ImageView[] images = {main.findViewById(R.id.profile_edit_photo),
                main.findViewById(R.id.profile_view_nav_bar), main.findViewById(R.id.profile_layout_menu)};
        // The current drawables are kept so the test can detect replacement in the profile screen,
        // the drawer header and the toolbar menu.
        final Drawable[] before = {images[0].getDrawable(), images[1].getDrawable(), images[2].getDrawable()};

        main.findViewById(R.id.profile_edit_photo).performClick();
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop result carries the file URI. A dialog then appears, and its OK button saves the
        // photo.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(png)));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok_button).performClick();

        // The saved path in preferences must point to a non-empty casero_*.jpg file in the Casero
        // folder on external storage.
        File saved = new File(prefs().getProfileImage());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Casero"), saved.getParentFile());
        assertTrue(saved.getName().startsWith("casero_") && saved.getName().endsWith(".jpg"));
        assertTrue(saved.length() > 0);
        // The images are loaded asynchronously, so the looper is polled until all three have
        // changed.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return images[0].getDrawable() != before[0] && images[1].getDrawable() != before[1]
                        && images[2].getDrawable() != before[2];
            }
        });
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aboutShowsTheYearAndOpensItsLinks() {
        open(R.id.nav_about);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        TextView copyRight = main.findViewById(R.id.copy_right);
        assertTrue(copyRight.getText().toString().contains(year));
        copyRight.performClick();
        assertEquals(String.format(main.getString(R.string.copy_right_about_page), Integer.parseInt(year)), toast());

        // Rate opens a view intent to the Play Store host, contact opens a mailto intent with the
        // about page's address, and the developer entry opens its URL.
        main.findViewById(R.id.rate_on_play_store).performClick();
        Intent rate = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("play.google.com", rate.getData().getHost());
        main.findViewById(R.id.contact_us).performClick();
        Intent contact = shadowOf(app()).getNextStartedActivity();
        assertEquals("mailto", contact.getData().getScheme());
        assertEquals(main.getString(R.string.email_about_page), contact.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        main.findViewById(R.id.developer1).performClick();
        assertEquals(Uri.parse(main.getString(R.string.url_developer1_about_page)),
                shadowOf(app()).getNextStartedActivity().getData());
    }
}
