/*
 * Drives the settings screen of MainNavigationDrawerActivity under Robolectric. Each test checks
 * what an action leaves behind: preferences, the SMS widget, toasts, dialogs, and mail delivered
 * to a local GreenMail SMTP server. Before each test, startServers runs LicenseServer on port 8091
 * and GreenMail, and points the casero.smtp system properties at GreenMail; stopMail stops only
 * GreenMail. Tests reach the screen through open() and then work on whichever dialog is newest,
 * through inDialog and type. Each lookup must therefore come after the click that shows its
 * dialog.
 */
package com.dalrotro.casero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jem.fliptabs.FlipTab;
import com.madrapps.pikolo.ColorPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;

import jakarta.mail.internet.MimeMessage;
import standin.LicenseServer;

public class SettingsTest extends AppTest {

    private MainNavigationDrawerActivity main;
    private GreenMail greenMail;

    @Before
    public void startServers() throws Exception {
        // The activation-code check in licenceServerRefusesSoEveryCodeIsRefused runs while this
        // server listens on 8091.
        LicenseServer.start(8091);
        greenMail = new GreenMail(ServerSetupTest.SMTP);
        greenMail.start();
        // The account is the sender address and password from the app's own string resources, so
        // GreenMail accepts an SMTP login with those credentials.
        greenMail.setUser(app().getString(R.string.gmail_from), app().getString(R.string.gmail_from_pass));
        // Sends the app's mail to the local GreenMail port without SSL; the mail assertions read
        // GreenMail, so without these properties they would find nothing there.
        System.setProperty("casero.smtp.host", "localhost");
        System.setProperty("casero.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        System.setProperty("casero.smtp.ssl", "false");
    }

    @After
    public void stopMail() {
        // Stopping frees the SMTP port, so the next test's startServers can bind it again.
        greenMail.stop();
    }

    private void open() {
        // setup() takes the activity through create, start and resume before the settings entry is
        // shown.
        main = Robolectric.buildActivity(MainNavigationDrawerActivity.class).setup().get();
        MainScreensTest.show(main, R.id.nav_settings);
    }

    /**
     * Reads from the most recently shown dialog. A lookup made before the intended dialog appears
     * searches an older one, and returns null if that one lacks the id.
     */
    private static View inDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void type(int id, String text) {
        ((EditText) inDialog(id)).setText(text);
    }

    /**
     * A view that has never been laid out has zero size. Giving the picker 200×200 bounds puts the
     * single ACTION_UP at (199, 100), on its right edge at half height, inside it.
     */
    private static void pick(ColorPicker picker) {
        picker.layout(0, 0, 200, 200);
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 199, 100, 0));
    }

    // Settings -> upgrade to premium, with the licence already read: the activation-code dialog
    private void openActivationDialog() {
        prefs().setReadLicense(true);
        open();
        main.findViewById(R.id.update_to_premium).performClick();
    }

    /**
     * Encrypts with the public key under RSA with PKCS#1 padding and returns unwrapped Base64, the
     * form typed into the activation field. With a 1024-bit key at most 117 bytes of plaintext
     * fit, which is ample for the short licence strings.
     */
    private static String encrypt(KeyPair keys, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Test
    public void smsServerIsSavedForTheNextSmsAndAnimationsSwitch() {
        open();
        ((EditText) main.findViewById(R.id.sms_server_input)).setText("5555");
        main.findViewById(R.id.save_server).performClick();
        assertEquals("5555", prefs().getSmsServer());
        // A click toggles the switch, so the false read afterwards means animations started on and
        // are now off.
        main.findViewById(R.id.switch1).performClick();
        assertFalse(prefs().isAnimsAllow());

        // With SEND_SMS granted, the widget sends at once instead of asking. The destination must
        // be the server saved above.
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        Robolectric.buildActivity(SMSRegisterWidgetActivity.class).setup();
        type(R.id.conf_number_edit_text, "1234");
        inDialog(R.id.send_conf_button).performClick();
        assertEquals("5555", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void pickedWidgetColoursReachTheWidget() {
        open();
        main.findViewById(R.id.change_widget_colors).performClick();
        // On the first tab a pick changes the stored background colour; flipping to the right tab
        // reveals the text-colour picker, which is checked visible before it is touched.
        pick((ColorPicker) inDialog(R.id.color_picker_background));
        ((FlipTab) inDialog(R.id.flip_tab_color_picker)).getRightTextView().performClick();
        assertEquals(View.VISIBLE, inDialog(R.id.color_picker_text).getVisibility());
        pick((ColorPicker) inDialog(R.id.color_picker_text));
        int background = prefs().getWidgetBackgroundColor();
        int text = prefs().getWidgetTextColor();
        // This only shows that neither stored colour still equals the value it is compared with.
        assertTrue(background != -11561764 && text != -1);

        // A new widget reads the stored colours: the text colour goes on the left tab and the
        // passport hint, the background colour on the right tab's text.
        Robolectric.buildActivity(SMSRegisterWidgetActivity.class).setup();
        FlipTab tabs = (FlipTab) inDialog(R.id.flip_tab);
        assertEquals(text, tabs.getLeftTextView().getCurrentTextColor());
        assertEquals(background, tabs.getRightTextView().getCurrentTextColor());
        assertEquals(text, ((TextInputLayout) inDialog(R.id.passport_input_text_host)).getDefaultHintTextColor().getDefaultColor());
    }

    @Test
    public void licenceServerRefusesSoEveryCodeIsRefused() {
        open();
        // Without the licence-read flag, the click first shows the licence, whose next button
        // stays hidden until the accept switch is toggled.
        main.findViewById(R.id.update_to_premium).performClick();
        View next = inDialog(R.id.next_to_premium);
        assertEquals(View.GONE, next.getVisibility());
        inDialog(R.id.switch_accept_license).performClick();
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        // Going on records the licence as read, which openActivationDialog sets directly instead.
        assertTrue(prefs().isReadLicense());

        // An empty code is refused with a prompt. A filled code that does not pass gets the retry
        // message, and premium stays off.
        inDialog(R.id.acept_license).performClick();
        assertEquals("Escriba su código de activación", toast());
        type(R.id.activation_code_edit, "ABCD-1234");
        inDialog(R.id.acept_license).performClick();
        assertEquals("Código incorrecto, intente de nuevo", toast());
        assertFalse(prefs().isPremium());
    }

    @Test
    public void codeEncryptedForTheStoredInfoTurnsPremiumOn() throws Exception {
        // getEncoded() of an RSA private key gives PKCS#8 bytes, stored as unwrapped Base64 so the
        // app can decrypt what is typed with the matching key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        prefs().setPrivateKeyDB(Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP));
        prefs().setInfoFromDBToCompare("casero:85010112345");
        openActivationDialog();

        // A code that decrypts but carries other user info is refused. Only the one carrying the
        // stored "casero:85010112345" turns premium on.
        type(R.id.activation_code_edit, encrypt(keys, "licencia otro:79120367890"));
        inDialog(R.id.acept_license).performClick();
        assertEquals("Código incorrecto, intente de nuevo", toast());
        assertFalse(prefs().isPremium());
        type(R.id.activation_code_edit, encrypt(keys, "licencia casero:85010112345"));
        inDialog(R.id.acept_license).performClick();
        assertTrue(prefs().isPremium());
        assertEquals("Usted ahora es usuario Premium", toast());
    }

    @Test
    public void premiumUpgradeWhenAlreadyPremiumOrOffline() {
        // When already premium, the click ends with a toast. When not premium and offline, it
        // shows an alert dialog instead of the licence steps.
        prefs().setPremium(true);
        open();
        main.findViewById(R.id.update_to_premium).performClick();
        assertEquals("Usted ya es usuario Premium", toast());
        prefs().setPremium(false);
        networkActive(false);
        main.findViewById(R.id.update_to_premium).performClick();
        assertEquals("Debe estar conectado para este paso",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void licenceRequestIsMailedAndPhoneAndEmailStored() throws Exception {
        prefs().setUser("casero");
        openActivationDialog();
        // The request form is filled in, and via_sms picks how the code is to come back; that
        // choice appears in the mail body.
        inDialog(R.id.request_license_code).performClick();
        type(R.id.phone_number_edit, "55512345");
        type(R.id.email_edit, "ana@correo.cu");
        inDialog(R.id.via_sms).performClick();
        inDialog(R.id.send_lic_request).performClick();
        // The send does not finish within the click, so the test polls for the success toast
        // before reading GreenMail.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Datos de solicitud enviados con éxito".equals(toast());
            }
        });
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        // The request is mailed to the sender address itself, under the topic_init subject.
        assertEquals(main.getString(R.string.gmail_from), mails[0].getAllRecipients()[0].toString());
        assertEquals(main.getString(R.string.topic_init), mails[0].getSubject());
        String body = GreenMailUtil.getBody(mails[0]);
        // GreenMailUtil.getBody returns the body as transferred, so the accented label of the SMS
        // option is matched in its quoted-printable form.
        assertTrue(body.contains("Usuario: casero") && body.contains("Telefono: 55512345")
                && body.contains("Correo: ana@correo.cu") && body.contains("V=C3=ADa SMS"));
        // A successful request also stores the phone and email in preferences.
        assertEquals("55512345", prefs().getPhoneNumber());
        assertEquals("ana@correo.cu", prefs().getEmail());
    }

    @Test
    public void licenceRequestRefusesBadDataAndOffline() throws Exception {
        openActivationDialog();
        inDialog(R.id.request_license_code).performClick();
        // Refusals come in order: empty fields, then a seven-digit phone, then an email without @,
        // and only then the network check. No refusal sends anything.
        inDialog(R.id.send_lic_request).performClick();
        assertEquals("Complete toda la información", toast());
        type(R.id.phone_number_edit, "5551234");
        type(R.id.email_edit, "ana@correo.cu");
        inDialog(R.id.send_lic_request).performClick();
        assertEquals("Revise la información proporcionada", toast());
        // The eight-digit phone accepted in the mailing test leaves only the email wrong here.
        type(R.id.phone_number_edit, "55512345");
        type(R.id.email_edit, "ana.correo.cu");
        inDialog(R.id.send_lic_request).performClick();
        assertEquals("Revise la información proporcionada", toast());
        networkActive(false);
        type(R.id.email_edit, "ana@correo.cu");
        inDialog(R.id.send_lic_request).performClick();
        assertEquals("No hay conexión a internet", toast());
        // None of the refused attempts, the offline one included, reaches the SMTP server.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void buyingALicenceAsksToCallThenCalls() {
        openActivationDialog();
        inDialog(R.id.request_license_code).performClick();
        // Held so its showing state can be checked after both clicks on the buy button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without CALL_PHONE, the click only requests that permission, and the dialog stays open.
        inDialog(R.id.buy_license).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(dialog.isShowing());
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        inDialog(R.id.buy_license).performClick();
        // Once the permission is granted, the second click starts ACTION_CALL and dismisses the
        // dialog. The data string carries the dialled number with # URL-encoded as %23.
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:*234*1*50000000**1*15*1%23", call.getDataString());
        assertFalse(dialog.isShowing());
    }
}
